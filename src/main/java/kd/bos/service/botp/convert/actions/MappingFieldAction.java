/*
 * Maps source field values onto the target data entities, following the rule's link entity map. It
 * then runs the batched basedata and referenced-bill requests, loads referenced objects for the
 * target header rows, and fires the after-field-mapping plugin event. One BatchRequestManager is
 * shared by all MappingFieldValue instances. Each field is run in a pre-call pass, which queues
 * batch work, and then in a normal pass. A failed basedata organisation assignment or a failed
 * referenced-bill assignment sets the skip flag and adds a break message, but processing still
 * continues to the plugin event.
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingFieldAction extends AbstractConvertAction {

    private static final Log log = LogFactory.getLog(MappingFieldAction.class);

    /**
     * Set at the start of doAction. It must be assigned before createBatchRequestHandlers, because
     * the manager is initialised from it.
     */
    private LinkEntityMap linkEntityMap = null;

    private BatchRequestManager batchRequestManager;

    public MappingFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        this.linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        // 交由插件处理前的字段属性列表
        Map<String, DynamicProperty> srcFldPropertys = this.linkEntityMap.getSrcFldPropertys();
        // 目标单数据包
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // 初始化批处理调用器
        createBatchRequestHandlers();
        // 生成目标字段的值
        for (Map.Entry<EntityType, List<IMappingField>> entityItem : this.linkEntityMap.getTargetFields().entrySet()) {
            EntityType entityType = entityItem.getKey();
            List<IMappingField> mappingFields = entityItem.getValue();
            ExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(entityType.getName());
            for (IMappingField mappingField : mappingFields) {
                // The last argument is null, where MappingDependFieldAction passes its dependent
                // entity map, so these values come from the link entity map alone.
                MappingFieldValue mappingFieldValue = new MappingFieldValue(targetExtDataEntitys, mappingField,
                        srcFldPropertys, this.batchRequestManager, getContext(), null);
                // 准预处理批调用
                mappingFieldValue.setBatchPreCall(true).prepBillAndCalc();
                // 处理以下非批调用
                mappingFieldValue.setBatchPreCall(false).prepBillAndCalc();
            }
        }
        // 批处理请求
        doBatchRequest();
        // 字段映射后插件
        AfterFieldMappingEventArgs eventArgs = new AfterFieldMappingEventArgs(targetExtDataSet, srcFldPropertys);
        // Fired after all batch requests and reference loading, so plugins see fully populated
        // target rows. It is fired even when a failure above has set the skip flag.
        this.ruleContext.getPlugInProxy().fireAfterFieldMapping(eventArgs);
    }

    /**
     * 初始化批处理调用器
     */
    private void createBatchRequestHandlers() {
        this.batchRequestManager = new BatchRequestManager();
        this.batchRequestManager.initialize(this.ruleContext, this.ruleResultManager, this.linkEntityMap);
    }

    /**
     * 批处理请求
     */
    private void doBatchRequest() {
        // 引用基础资料，批量设置基础资料的值
        this.batchRequestManager.batchSetBasedataValue();
        // When organisation assignment fails, both this action and the rule result manager are
        // marked to skip, an exception is recorded on the batch result manager if one exists, and
        // the steps below still run.
        if (this.batchRequestManager.getBatchOrgSepr().isFail()) {
            // 分配组织失败
            this.setSkipNextAction(true);
            if (this.ruleResultManager != null) {
                this.ruleResultManager.setSkipNextAction(true);
            }
            if (this.batchResultManager != null) {
                this.batchResultManager.setException(new KDBizException(new ErrorCode("BASEDATA_NOT_ASSIGNED_ORG", "BASEDATA_NOT_ASSIGNED_ORG")));
            }
            this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(),
                    ResManager.loadKDString("基础资料未分配给目标组织", "MappingFieldAction_0", "bos-mservice-botp"));
        }
        // 批量设置引用单据字段的值
        this.batchRequestManager.batchSetRefBillValue();
        // 引用单据分配失败
        if (this.batchRequestManager.getBatchRefBill().isFail()) {
            // A referenced-bill failure only sets this action's skip flag and a break message;
            // unlike the organisation failure, it sets no rule-level skip and no exception.
            this.setSkipNextAction(true);
            this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(),
                ResManager.loadKDString("单据未分配给目标组织", "MappingFieldAction_2", "bos-mservice-botp"));
        }
        // 加载目标单的引用对象
        loadReferenceObject();
        // 批量设置基础资料值后的处理
        this.batchRequestManager.batchAfterSetBasedataValue();
    }

    /**
     * Gathers the data entity of every target header row into one array and loads the references
     * of all of them in a single call, using the target main type. With no header rows, the array
     * is empty.
     */
    private void loadReferenceObject() {
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // Header rows are those keyed by the target entity number from the input arguments. Entry
        // rows are not passed here directly.
        ExtendedDataEntity[] headObjs = targetExtDataSet.FindByEntityKey(this.context.getInputArgs().getTargetEntityNumber());
        DynamicObject[] objs = new DynamicObject[headObjs.length];
        for(int i = 0; i < headObjs.length; ++i){
            objs[i] = headObjs[i].getDataEntity();
        }

        BusinessDataReader.loadRefence(objs,this.context.getTargetMainType());    }
}
