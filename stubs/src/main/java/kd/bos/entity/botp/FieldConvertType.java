// Stand-in for the platform: how a target field gets its value.
package kd.bos.entity.botp;

public enum FieldConvertType {
    SourceField, Formula
}
