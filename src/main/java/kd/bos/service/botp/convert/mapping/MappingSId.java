/*
 * Fills the source row id into the link row; the same reader tells repeated source rows apart.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MappingSId extends MappingLinkField {
    public MappingSId(DynamicProperty linkProp, String rowIdKey) {
        super(linkProp, sourceField(rowIdKey));
    }

    public UnionMode getUnionMode() {
        return new UnionMode(getValueMode());
    }
}
