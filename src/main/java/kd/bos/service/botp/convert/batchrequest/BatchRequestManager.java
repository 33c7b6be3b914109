/*
 * Collects the work that field mapping leaves for one batched run: target fields that reference
 * basedata or bills get the stored objects in one load per referenced type, and the link rows'
 * unit conversions run through the BatchUnitConvert.
 */
package kd.bos.service.botp.convert.batchrequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.ConvertRuleResultManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;

public class BatchRequestManager {
    private static final Log log = LogFactory.getLog(BatchRequestManager.class);
    private final BatchBasedataRequest batchOrgSepr = new BatchBasedataRequest();
    private final BatchBasedataRequest batchRefBill = new BatchBasedataRequest();
    private BatchUnitConvert batchUnitConvert;
    private String ruleId;

    public void initialize(ConvertRuleContext ruleContext, ConvertRuleResultManager ruleResultManager, DependEntityMap entityMap) {
        this.ruleId = ruleContext.getRule().getId();
    }

    /** Sets a mapped value; a basedata or bill id is queued to be replaced by its object, and the id 0 (none) leaves it empty. */
    public void setValue(DynamicObject row, DynamicProperty prop, Object value) {
        if (prop instanceof BasedataProp && value instanceof Number && ((Number) value).longValue() == 0) {
            prop.setValue(row, null);
        } else if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            BasedataProp basedataProp = (BasedataProp) prop;
            (basedataProp.getDynamicComplexPropertyType() instanceof BillEntityType ? batchRefBill : batchOrgSepr).add(row, basedataProp, value);
        } else {
            prop.setValue(row, value);
        }
    }

    public void batchSetBasedataValue() {
        batchOrgSepr.execute();
        if (batchOrgSepr.isFail()) {
            log.warn("rule " + ruleId + ": basedata not available to the target: " + batchOrgSepr.getMissingIds());
        }
    }

    public void batchSetRefBillValue() {
        batchRefBill.execute();
        batchRefBill.clear();
    }

    /** The basedata requests are done once their values are set. */
    public void batchAfterSetBasedataValue() {
        batchOrgSepr.clear();
    }

    public BatchBasedataRequest getBatchOrgSepr() {
        return batchOrgSepr;
    }

    public BatchBasedataRequest getBatchRefBill() {
        return batchRefBill;
    }

    public void setBatchUnitConvert(BatchUnitConvert batchUnitConvert) {
        this.batchUnitConvert = batchUnitConvert;
    }
}
