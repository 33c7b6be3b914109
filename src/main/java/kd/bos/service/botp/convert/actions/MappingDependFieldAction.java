/*
 * For each dependent entity map compiled for the rule, fills target fields whose values depend on
 * other mapped values, then runs the queued batch requests for that map. Each map gets a fresh
 * BatchRequestManager, which is shared by every MappingDependFieldValue built for that map. Each
 * field is calculated twice, first with batch pre-call on and then off. After all fields of the
 * map are done, doBatchRequests sets basedata and referenced-bill values. A failed organisation
 * assignment marks this action and the rule result to skip the next actions, and reports a break
 * message.
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

/**
 * 引用依赖字段取值
 */
public class MappingDependFieldAction extends AbstractConvertAction {

    private static final Log log = LogFactory.getLog(MappingDependFieldAction.class);

    /**
     * Replaced for every dependent entity map, so it only ever holds requests queued by the fields
     * of the map currently being processed.
     */
    private BatchRequestManager batchRequestManager;

    public MappingDependFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // 引用依赖字段
        for (DependEntityMap entityMap : this.ruleContext.getRuleCompiler().getDependEntityMaps().values()) {
            // 初始化批处理调用器
            createBatchRequestHandlers(entityMap);
            Map<String, DynamicProperty> srcFldPropertys = entityMap.getSrcFldPropertys();
            for (Map.Entry<EntityType, List<IMappingField>> entityItem : entityMap.getTargetFields().entrySet()) {
                EntityType entityType = entityItem.getKey();
                List<IMappingField> mappingFields = entityItem.getValue();
                // Target rows whose entity key matches the entity that owns these mapping fields;
                // every mapping field of that entity is applied to the same rows.
                ExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(entityType.getName());
                for (IMappingField mappingField : mappingFields) {
                    MappingDependFieldValue mappingDependFieldValue = new MappingDependFieldValue(targetExtDataEntitys,
                            mappingField, srcFldPropertys, this.batchRequestManager, this.getContext(), entityMap);
                    // For the same field, the pre-call pass runs before the normal pass, and both
                    // passes share the manager of the current map.
                    mappingDependFieldValue.setBatchPreCall(true).prepBillAndCalc();
                    mappingDependFieldValue.setBatchPreCall(false).prepBillAndCalc();
                }
            }
            // 引用依赖字段，批量处理请求
            doBatchRequests();
        }
    }

    /**
     * 初始化批处理调用器
     */
    private void createBatchRequestHandlers(DependEntityMap entityMap) {
        // A new instance is created rather than reused, so requests queued for an earlier map are
        // never executed again for this one.
        this.batchRequestManager = new BatchRequestManager();
        this.batchRequestManager.initialize(this.ruleContext, this.ruleResultManager, entityMap);
    }

    /**
     * 引用依赖字段，批量处理请求
     */
    private void doBatchRequests() {
        // Basedata values are set first, because the failure check below reads the organisation
        // result that this call produces.
        this.batchRequestManager.batchSetBasedataValue();
        // A failure does not return early; the after-set processing and the referenced-bill values
        // below still run.
        if (this.batchRequestManager.getBatchOrgSepr().isFail()) {
            this.setSkipNextAction(true);
            if (this.ruleResultManager != null) {
                this.ruleResultManager.setSkipNextAction(true);
            }
            // The exception is only recorded when a batch result manager exists, and it carries
            // the BASEDATA_NOT_ASSIGNED_ORG error code.
            if (this.batchResultManager != null) {
                this.batchResultManager.setException(new KDBizException(new ErrorCode("BASEDATA_NOT_ASSIGNED_ORG", "BASEDATA_NOT_ASSIGNED_ORG")));
            }
            this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(),
                    ResManager.loadKDString("基础资料未分配给目标组织", "MappingDependFieldAction_1", "bos-mservice-botp"));
        }
        // Here the after-set processing runs before the referenced-bill values, whereas
        // MappingFieldAction runs it last.
        this.batchRequestManager.batchAfterSetBasedataValue();
        this.batchRequestManager.batchSetRefBillValue();
    }
}
