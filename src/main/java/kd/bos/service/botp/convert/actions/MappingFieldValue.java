/*
 * Fills one mapped field on a set of target rows. The pre-call pass only lets the field answer
 * the batch function calls of all rows at once; the normal pass computes each row's value from its
 * source rows ("ConvertSource", or the target row itself for a dependent field) and sets it
 * through the batch request manager; the head of a bill split over batches is joined with the
 * values its earlier batches saved.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.FieldSumType;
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
            // The head of a bill that an earlier batch saved keeps the value of its first row, and
            // this batch's sum is added to the one saved.
            boolean savedHead = this.dependEntityMap == null && Boolean.TRUE.equals(targetRow.getValue(CreateTargetBillAction.SAVED_HEAD));
            if (!sourceRows.isEmpty() && !(savedHead && this.mappingField.getFieldSumType() == FieldSumType.First)) {
                Object value = this.mappingField.calcMapValue(this.srcFldPropertys, sourceRows);
                Object saved = savedHead ? this.mappingField.getTargetProperty().getValue(targetRow.getDataEntity()) : null;
                if (saved != null) {
                    value = value == null ? saved : ((BigDecimal) value).add(new BigDecimal(saved.toString()));
                }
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
