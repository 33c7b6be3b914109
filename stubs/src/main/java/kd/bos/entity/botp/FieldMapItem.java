// Stand-in for the platform: one field map of a convert rule.
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final FieldConvertType fieldConvertType;
    private final String source;
    private FieldSumType fieldSumType = FieldSumType.First;

    /** source is the source field key, or the formula for FieldConvertType.Formula. */
    public FieldMapItem(String targetFieldKey, FieldConvertType fieldConvertType, String source) {
        this.targetFieldKey = targetFieldKey;
        this.fieldConvertType = fieldConvertType;
        this.source = source;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public FieldConvertType getFieldConvertType() {
        return fieldConvertType;
    }

    public String getSourceFieldKey() {
        return fieldConvertType == FieldConvertType.SourceField ? source : null;
    }

    public String getFormula() {
        return fieldConvertType == FieldConvertType.Formula ? source : null;
    }

    public FieldSumType getFieldSumType() {
        return fieldSumType;
    }

    public void setFieldSumType(FieldSumType fieldSumType) {
        this.fieldSumType = fieldSumType;
    }
}
