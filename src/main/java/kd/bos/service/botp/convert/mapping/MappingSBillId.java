/*
 * Fills the source bill id into the link row.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MappingSBillId extends MappingLinkField {
    public MappingSBillId(DynamicProperty linkProp, String billIdKey) {
        super(linkProp, sourceField(billIdKey));
    }
}
