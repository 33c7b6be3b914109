/*
 * Drops the target bills whose main organization the user may not create bills in, once the field
 * mapping has set that organization, and reports why against their source rows (or, in a batch,
 * against the target id).
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.org.MainOrgContext;

/**
 * Field mapping runs before this action and sets the main organization field that the target type
 * names. Each head's organization is turned into an id and checked against one MainOrgContext. A
 * refused bill is counted, reported, and then taken out of the shared target set together with all
 * of its rows. When every bill is refused, the skip flag is set, so the later actions and the save
 * never see an empty set.
 */
public class CheckMainOrgPermAction extends AbstractConvertAction {

    public CheckMainOrgPermAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doAction() {
        super.doAction();
        String orgKey = this.context.getTargetMainType().getMainOrg();
        // A target type without a main organization field is not checked, and the skip flag stays
        // as the base cleared it.
        if (orgKey == null) {
            return;
        }
        MainOrgContext orgContext = new MainOrgContext(this.context);
        ExtendedDataEntitySet targets = getTargetExtendedDataEntities();
        ExtendedDataEntity[] heads = targets.FindByEntityKey(this.context.getTargetMainType().getName());
        int dropped = 0;
        for (ExtendedDataEntity head : heads) {
            Object org = head.getDataEntity().get(orgKey);
            // The field may hold the loaded organization object or only its id: an object with
            // primary key 100 gives 100, and a plain id is used as it is.
            Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            // A bill whose organization is still empty is kept without a check.
            if (orgId == null || orgContext.isPermittedOrg(orgId)) {
                continue;
            }
            dropped++;
            String message = String.format(ResManager.loadKDString("没有目标组织(%s)的新增权限，不能生成目标单。", "CheckMainOrgPermAction_0",
                    "bos-mservice-botp"), orgId);
            // SingleBatchExecute sets batchResultManager; there the failure is keyed by the bill's
            // pre-generated id, otherwise it is written to each source row of the bill.
            if (this.batchResultManager != null) {
                this.batchResultManager.getFailIds().put(head.getDataEntity().getPkValue(), message);
            } else {
                for (DynamicObject sourceRow : (List<DynamicObject>) head.getValue("ConvertSource")) {
                    SourceRowId sourceRowId = SourceRowId.create(this.ruleContext.getRuleCompiler().getLinkEntityMap(), sourceRow);
                    this.resultManager.getReporter().addRowMessage(sourceRowId, message);
                }
            }
            removeBill(targets, head.getDataEntity());
        }
        // The count guard keeps an empty head list from skipping: with 3 heads and 3 refused the
        // chain stops, while with 3 and 2 refused it goes on with the one bill left.
        if (dropped > 0 && dropped == heads.length) {
            this.setSkipNextAction(true);
        }
    }

    /** Removes the bill's head and every row of it from the target set. */
    private void removeBill(ExtendedDataEntitySet targets, DynamicObject bill) {
        // Parsing the single bill gives its head and entry rows by entity key; these are matched
        // by identity, so rows of other bills with equal values stay.
        ExtendedDataEntitySet billRows = new ExtendedDataEntitySet();
        billRows.Parse(new DynamicObject[] {bill}, this.context.getTargetMainType());
        for (EntityType entity : this.context.getTargetMainType().getAllEntities().values()) {
            for (ExtendedDataEntity row : targets.FindByEntityKey(entity.getName())) {
                for (ExtendedDataEntity billRow : billRows.FindByEntityKey(entity.getName())) {
                    if (billRow.getDataEntity() == row.getDataEntity()) {
                        targets.Remove(entity.getName(), row);
                    }
                }
            }
        }
    }
}
