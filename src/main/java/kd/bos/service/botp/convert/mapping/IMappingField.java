/*
 * A compiled field map: the target property and how its value comes from the source rows.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldSumType;

public interface IMappingField {
    DynamicProperty getTargetProperty();

    FieldSumType getFieldSumType();

    Object calcMapValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows);

    /** Answers the batch function calls over the source rows of every target row at once. */
    void batchPreCall(Map<String, DynamicProperty> fldProperties, List<List<DynamicObject>> sourceRowsOfTargets);
}
