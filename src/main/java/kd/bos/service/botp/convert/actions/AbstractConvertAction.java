/*
 * The base of the conversion actions. execute hands an action the rule it works for, the target
 * rows being built and (inside a batch) the batch's group tree and result, then runs doAction;
 * its answer tells the caller whether the following actions are to be skipped.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertRuleContext;
import kd.bos.service.botp.convert.ConvertRuleResultManager;
import kd.bos.service.botp.convert.SingleBatchResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;

public abstract class AbstractConvertAction {
    protected ConvertContext context;
    protected ConvertResultManager resultManager;
    protected ConvertRuleContext ruleContext;
    protected ConvertRuleResultManager ruleResultManager;
    protected SingleBatchResultManager batchResultManager;
    SourceRowsGroup sourceRowsGroupRoot;
    private ExtendedDataEntitySet targetExtendedDataEntities;
    private boolean skipNextAction;

    public AbstractConvertAction(ConvertContext context, ConvertResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    /** Runs this action for one rule; true means the following actions are to be skipped. */
    public boolean execute(ConvertRuleContext ruleContext, ConvertRuleResultManager ruleResultManager, ExtendedDataEntitySet targets) {
        this.ruleContext = ruleContext;
        this.ruleResultManager = ruleResultManager;
        this.targetExtendedDataEntities = targets;
        doAction();
        return skipNextAction;
    }

    /** The step each action extends; the base starts every run with the skip flag cleared. */
    protected void doAction() {
        this.skipNextAction = false;
    }

    public ConvertContext getContext() {
        return context;
    }

    protected ConvertRuleContext getRuleContext() {
        return ruleContext;
    }

    protected ExtendedDataEntitySet getTargetExtendedDataEntities() {
        return targetExtendedDataEntities;
    }

    protected SourceRowsGroup getSourceRowsGroupRoot() {
        return sourceRowsGroupRoot;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }
}
