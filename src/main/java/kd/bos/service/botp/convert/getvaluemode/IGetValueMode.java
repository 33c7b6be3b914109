/*
 * Reads one value of a source row through the source properties.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IGetValueMode {
    Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);
}
