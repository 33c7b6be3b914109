// Stand-in for the platform: conversion event args carrying the target rows and the source properties.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateLinkEventArgs extends TargetRowsEventArgs {
    public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet, fldProperties);
    }
}
