/*
 * A control field of the target: the value its field map gives for one source row is written
 * into the link row's "<field>_old" property, from where the link rows' values are summed onto
 * the target row.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.Collections;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldMapItem;

public class MappingCtrlField extends MappingLinkField {
    private final String ctrlFieldKey;
    private final MappingField mapping;

    public MappingCtrlField(DynamicProperty oldCtrlProp, String ctrlFieldKey, MappingField mapping) {
        super(oldCtrlProp, (fldProperties, sourceRow) -> mapping == null ? null
                : mapping.calcMapValue(fldProperties, Collections.singletonList(sourceRow)));
        this.ctrlFieldKey = ctrlFieldKey;
        this.mapping = mapping;
    }

    public String getCtrlFieldKey() {
        return ctrlFieldKey;
    }

    public DynamicProperty getOldCtrlProp() {
        return getLinkProp();
    }

    public FieldMapItem getFieldMap() {
        return mapping == null ? null : mapping.getFieldMap();
    }
}
