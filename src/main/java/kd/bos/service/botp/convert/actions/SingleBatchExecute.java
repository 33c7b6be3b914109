/*
 * Converts one batch of a batched push: loads the batch's source rows into its group tree, builds
 * the target bills with their pre-generated ids, maps fields, builds link rows and saves the bills;
 * a bill that the save refuses fails with the save's message. A failure is kept in the batch
 * result, with the group tree, so the caller can report it against the batch's source rows.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.ConvertRuleResultManager;
import kd.bos.service.botp.convert.SingleBatchResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;

/**
 * Each batch is a Callable, so a pool can run it, or the caller can run it directly after
 * setSyncExecute(true). call builds a fresh target set and batch result, hands both and the
 * batch's group tree to six actions in a fixed order, and stops when one asks to skip. Otherwise
 * it saves the head objects left in the set. Nothing is thrown out of call: success ids, fail ids
 * or a caught error travel back in the returned SingleBatchResultManager.
 */
public class SingleBatchExecute implements Callable<SingleBatchResultManager> {
    private final RequestContext requestContext;
    private final ConvertContext context;
    private final ConvertRuleContext ruleContext;
    private final ConvertResultManager resultManager;
    private final ConvertRuleResultManager ruleResultManager;
    private final SourceRowsGroup groupRoot;
    private boolean syncExecute;

    public SingleBatchExecute(RequestContext requestContext, ConvertContext context, ConvertRuleContext ruleContext,
            ConvertResultManager resultManager, ConvertRuleResultManager ruleResultManager, SourceRowsGroup groupRoot) {
        this.requestContext = requestContext;
        this.context = context;
        this.ruleContext = ruleContext;
        this.resultManager = resultManager;
        this.ruleResultManager = ruleResultManager;
        this.groupRoot = groupRoot;
    }

    public void setSyncExecute(boolean syncExecute) {
        this.syncExecute = syncExecute;
    }

    public SourceRowsGroup getCurrGroupRoot() {
        return groupRoot;
    }

    @Override
    public SingleBatchResultManager call() throws Exception {
        // On a run that is not synchronous, the captured request context is installed on the
        // running thread before any action works.
        if (!this.syncExecute) {
            RequestContext.set(this.requestContext);
        }
        SingleBatchResultManager batchResult = new SingleBatchResultManager(this.groupRoot);
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        // The order is needed: source rows are loaded before bills are built from them, and plain
        // field maps run before the dependent ones that read the target row. The permission check
        // follows the mapping that sets the organization, and link rows are filled only on the
        // bills still present.
        List<AbstractConvertAction> actions = Arrays.asList(new LoadSourceDataBatchAction(context, resultManager),
                new CreateTargetBillAction(context, resultManager), new MappingFieldAction(context, resultManager),
                new MappingDependFieldAction(context, resultManager), new CheckMainOrgPermAction(context, resultManager),
                new FillLinkInfoAction(context, resultManager));
        try {
            for (AbstractConvertAction action : actions) {
                // These package fields must be set before execute, so the actions work on this
                // batch's tree and CheckMainOrgPermAction reports failures by target id.
                action.batchResultManager = batchResult;
                action.sourceRowsGroupRoot = this.groupRoot;
                // A true answer ends the batch unsaved, for example when every bill was refused;
                // the result then holds only the fail ids.
                if (action.execute(this.ruleContext, this.ruleResultManager, targets)) {
                    return batchResult;
                }
            }
            ExtendedDataEntity[] heads = targets.FindByEntityKey(this.context.getTargetMainType().getName());
            DynamicObject[] bills = Arrays.stream(heads).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            OperationResult saveResult = OperationServiceHelper.saveOperate(this.context.getTargetMainType().getName(), bills,
                    this.context.getOption());
            batchResult.getSuccessIds().addAll(saveResult.getSuccessPkIds());
            // Each error the save reports is stored against its bill's primary key; a later
            // message for the same key replaces the earlier one.
            saveResult.getAllErrorInfo().forEach(info -> batchResult.getFailIds().put(info.getPkValue(), info.getMessage()));
        } catch (Throwable e) {
            batchResult.setException(e);
        }
        return batchResult;
    }
}
