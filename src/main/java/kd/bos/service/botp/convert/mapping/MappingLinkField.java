/*
 * Writes one value of a source row into a field of a link row.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

/**
 * Pairs one link-row property with a reader of a source value; calcAndMappingValue is the step
 * that writes the value into a link row.
 */
public class MappingLinkField {
    private final DynamicProperty linkProp;
    private final IGetValueMode valueMode;

    MappingLinkField(DynamicProperty linkProp, IGetValueMode valueMode) {
        this.linkProp = linkProp;
        this.valueMode = valueMode;
    }

    /** Reads the source field with the given key. */
    static IGetValueMode sourceField(String fieldKey) {
        // The property is looked up in fldProperties by key each time the reader runs, not when
        // the reader is built, so the key must be in the map handed to that call.
        return (fldProperties, sourceRow) -> fldProperties.get(fieldKey).getValue(sourceRow);
    }

    protected DynamicProperty getLinkProp() {
        return linkProp;
    }

    protected IGetValueMode getValueMode() {
        return valueMode;
    }

    public void calcAndMappingValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, DynamicObject linkRow,
            BatchRequestManager batchRequestManager) {
        // Only the first source row is read, so when several source rows feed one link row the
        // value comes from sourceRows.get(0); an empty list throws IndexOutOfBoundsException.
        linkProp.setValue(linkRow, valueMode.getValue(fldProperties, sourceRows.get(0)));
    }
}
