/*
 * A value key used to group GetRelationOrg batch calls. Two keys are equal exactly when all five
 * argument fields are equal, with null equal only to null. hashCode folds the same five fields, so
 * a HashMap puts calls with identical arguments into one group.
 */
package kd.bos.service.botp.convert.func;

/**
 * 批量调用get_relation_org Key
 * 
 * 
 */
class BatchQueryKey {

    private Long orgId;
    private String direction;
    private String fromViewType;
    private String toViewType;
    private Boolean isIncludeFromOrgSelf;

    public BatchQueryKey(Long orgId, String direction, String fromViewType, String toViewType,
        Boolean isIncludeFromOrgSelf) {
        super();
        this.orgId = orgId;
        this.direction = direction;
        this.fromViewType = fromViewType;
        this.toViewType = toViewType;
        this.isIncludeFromOrgSelf = isIncludeFromOrgSelf;
    }

    /**
     * Each field's hash is folded in as result = 31 * result + h, with null counting as 0, so the
     * field order affects the value. Any change to the fields compared in equals must be made here
     * in step.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (orgId == null ? 0 : orgId.hashCode());
        result = prime * result + (direction == null ? 0 : direction.hashCode());
        result = prime * result + (fromViewType == null ? 0 : fromViewType.hashCode());
        result = prime * result + (toViewType == null ? 0 : toViewType.hashCode());
        result = prime * result + (isIncludeFromOrgSelf == null ? 0 : isIncludeFromOrgSelf.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a
        // BatchQueryKey.
        if (getClass() != obj.getClass())
            return false;
        BatchQueryKey other = (BatchQueryKey)obj;

        return equalsValue(orgId, other.orgId) 
            && equalsValue(direction, other.direction)
            && equalsValue(fromViewType, other.fromViewType)
            && equalsValue(toViewType, other.toViewType)
            && equalsValue(isIncludeFromOrgSelf, other.isIncludeFromOrgSelf);
    }

    /**
     * Null-safe comparison: two nulls are equal, and null never equals a value.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return (v2 == null);
        }
        // v1不为null，直接比较
        return v1.equals(v2);
    }

}
