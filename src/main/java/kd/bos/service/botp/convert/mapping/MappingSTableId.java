/*
 * Fills the id of the source link entity's table into the link row.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MappingSTableId extends MappingLinkField {
    public MappingSTableId(DynamicProperty linkProp, Long tableId) {
        super(linkProp, (fldProperties, sourceRow) -> tableId);
    }
}
