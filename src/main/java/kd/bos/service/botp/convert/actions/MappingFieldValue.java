/*
 * Fills one mapped field on a set of target rows. The pre-call pass only lets the field answer
 * the batch function calls of all rows at once; the normal pass computes each row's value from its
 * source rows ("ConvertSource", or the target row itself for a dependent field) and sets it
 * through the batch request manager.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingFieldValue {
    private final ExtendedDataEntity[] targetRows;
    private final IMappingField mappingField;
    private final Map<String, DynamicProperty> srcFldPropertys;
    private final BatchRequestManager batchRequestManager;
    private final DependEntityMap dependEntityMap;
    private boolean batchPreCall;

    public MappingFieldValue(ExtendedDataEntity[] targetRows, IMappingField mappingField, Map<String, DynamicProperty> srcFldPropertys,
            BatchRequestManager batchRequestManager, ConvertContext context, DependEntityMap dependEntityMap) {
        this.targetRows = targetRows;
        this.mappingField = mappingField;
        this.srcFldPropertys = srcFldPropertys;
        this.batchRequestManager = batchRequestManager;
        this.dependEntityMap = dependEntityMap;
    }

    public MappingFieldValue setBatchPreCall(boolean batchPreCall) {
        this.batchPreCall = batchPreCall;
        return this;
    }

    public void prepBillAndCalc() {
        if (this.batchPreCall) {
            List<List<DynamicObject>> sourceRowsOfTargets = new ArrayList<>(this.targetRows.length);
            for (ExtendedDataEntity targetRow : this.targetRows) {
                sourceRowsOfTargets.add(getSourceRows(targetRow));
            }
            this.mappingField.batchPreCall(this.srcFldPropertys, sourceRowsOfTargets);
            return;
        }
        for (ExtendedDataEntity targetRow : this.targetRows) {
            List<DynamicObject> sourceRows = getSourceRows(targetRow);
            if (!sourceRows.isEmpty()) {
                Object value = this.mappingField.calcMapValue(this.srcFldPropertys, sourceRows);
                this.batchRequestManager.setValue(targetRow.getDataEntity(), this.mappingField.getTargetProperty(), value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<DynamicObject> getSourceRows(ExtendedDataEntity targetRow) {
        if (this.dependEntityMap != null) {
            return Collections.singletonList(targetRow.getDataEntity());
        }
        List<DynamicObject> sourceRows = (List<DynamicObject>) targetRow.getValue("ConvertSource");
        return sourceRows == null ? Collections.emptyList() : sourceRows;
    }
}
