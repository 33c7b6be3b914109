/*
 * Pushes source bills into a target bill type and saves the target bills (batched, through
 * ConvertService.pushAndSave), bill by bill or all at once. Its messages go into the shared
 * operation result when results are merged. Without part success, any message undoes the push by
 * deleting the targets it saved; the named target operation then runs on the targets kept. With
 * checkNewRight the user's new-bill permission on the target main org is checked, and with
 * checkSubmitRight / checkAuditRight the right for the submit / audit that follows. An exception
 * is rethrown when asked to, else it becomes a message.
 */
package kd.bos.service.operation.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertService;

public class PushAndSaveExecuter {
    private String sourceBill;
    private String targetBill;
    private String ruleId;
    private boolean checkNewRight;
    private boolean checkSubmitRight;
    private boolean checkAuditRight;
    private String opKey;
    private String opName;
    private String opType;
    private String opBizRuleKey;
    private String opBizRuleName;
    private String targetOperation;
    /**
     * These defaults let execute run with no setters called. setOperationResult swaps in a result
     * shared with the caller, and merged messages go there.
     */
    private OperateOption option = OperateOption.create();
    private OperationResult operationResult = new OperationResult();
    /**
     * Without mergeResult, the messages and target ids of each push stay local and are dropped
     * when it ends.
     */
    private boolean mergeResult;
    private boolean throwException;
    private boolean oneByOne;
    private boolean partSuccess;

    public void execute(DynamicObject[] dataEntities) {
        // Bill by bill, each push, its deletion and its target operation touch only that bill's
        // targets, so a failing bill leaves the others saved. An empty array does nothing here,
        // while the batch branch still calls pushAndSave with no selected rows.
        if (oneByOne) {
            for (DynamicObject dataEntity : dataEntities) {
                pushAndSave(new DynamicObject[] {dataEntity});
            }
        } else {
            pushAndSave(dataEntities);
        }
    }

    private void pushAndSave(DynamicObject[] dataEntities) {
        List<String> messages = new ArrayList<>();
        List<Object> targetIds = new ArrayList<>();
        try {
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(sourceBill);
            args.setTargetEntityNumber(targetBill);
            // A blank ruleId takes the first cached rule from the source to the target type.
            args.setRuleId(StringUtils.isBlank(ruleId) ? anyRuleId() : ruleId);
            // With checkNewRight off, the push is told the user holds the right, so its new-bill
            // permission check lets every bill through.
            args.setHasRight(!checkNewRight);
            // Option variables travel as custom params. As PushTest shows, a botp_hasright entry
            // there overrides setHasRight.
            args.getCustomParams().putAll(option.getVariables());
            for (DynamicObject dataEntity : dataEntities) {
                args.getSelectedRows().add(new ListSelectedRow(dataEntity.getPkValue()));
            }
            ConvertResultManager result = ConvertService.pushAndSave(args);
            // Break messages and every row's messages all count; any one of them makes the check
            // below treat the push as failed.
            messages.addAll(result.getReporter().getBreakMessages());
            result.getReporter().getRowMessages().values().forEach(messages::addAll);
            targetIds.addAll(result.getTargetBillIds());
            // Example: three targets are saved, one row message comes back and partSuccess is off.
            // All three targets are deleted, the list is emptied, the target operation is skipped
            // and the count line says 0. With partSuccess on, the three stay and the message is
            // still reported.
            if (!messages.isEmpty() && !partSuccess && !targetIds.isEmpty()) {
                // The delete runs with the same option as the push.
                OperationServiceHelper.executeOperate("delete", targetBill, targetIds.toArray(), option);
                targetIds.clear();
            }
            // Only the permitted targets get the target operation, but every kept target is
            // counted and merged below.
            List<Object> permittedIds = permittedTargets(targetIds, messages);
            if (!permittedIds.isEmpty() && StringUtils.isNotBlank(targetOperation)) {
                OperationServiceHelper.executeOperate(targetOperation, targetBill, permittedIds.toArray(), option);
            }
            // This line is added even on full success, so with mergeResult every push leaves at
            // least one error info entry. The count covers the kept targets, including those the
            // target operation skipped.
            messages.add(String.format(ResManager.loadKDString("%1$s：生成并保存了%2$s张%3$s。", "PushAndSaveExecuter_0", "bos-mservice-botp"),
                    opName, targetIds.size(), targetBill));
        } catch (RuntimeException e) {
            if (throwException) {
                throw e;
            }
            messages.add(e.getMessage());
        }
        if (mergeResult) {
            for (String message : messages) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(message);
                operationResult.getAllErrorInfo().add(errorInfo);
            }
            // The success ids are the kept target bill ids, not the source bill ids.
            operationResult.getSuccessPkIds().addAll(targetIds);
        }
    }

    /**
     * The saved targets that the target operation may run on: with checkSubmitRight (submit) or
     * checkAuditRight (audit) only those whose main org the user has that operation's right in;
     * the others stay saved and are reported.
     */
    private List<Object> permittedTargets(List<Object> targetIds, List<String> messages) {
        MainEntityType targetType = (MainEntityType) EntityMetadataCache.getDataEntityType(targetBill);
        // Only submit and audit are checked, each by its own flag; any other target operation runs
        // on every kept target. Example: with targetOperation "audit", checkSubmitRight on and
        // checkAuditRight off, nothing is checked.
        boolean checkRight = "submit".equals(targetOperation) ? checkSubmitRight : "audit".equals(targetOperation) && checkAuditRight;
        // A target type without a main org skips the check.
        if (!checkRight || targetIds.isEmpty() || targetType.getMainOrg() == null) {
            return targetIds;
        }
        // The request's user id must parse as a long. Rights are read for the target bill type and
        // the target operation.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "", targetBill, targetOperation);
        List<Object> permittedIds = new ArrayList<>();
        for (DynamicObject bill : BusinessDataReader.load(targetIds.toArray(), targetType)) {
            Object org = bill.get(targetType.getMainOrg());
            // The org field may hold the loaded org or its raw id. Either way its id is compared
            // as a Long, so the value must parse as a number.
            Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            // A target with no org value passes, and so does every target when the user has the
            // right in all orgs.
            if (orgId == null || permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(Long.valueOf(orgId.toString()))) {
                permittedIds.add(bill.getPkValue());
            } else {
                messages.add(String.format(ResManager.loadKDString("没有目标组织(%1$s)的%2$s权限，目标单%3$s已保存，未执行%2$s。", "PushAndSaveExecuter_1",
                        "bos-mservice-botp"), orgId, targetOperation, bill.getPkValue()));
            }
        }
        return permittedIds;
    }

    /** The id of the first rule from the source to the target bill type; "" means any rule. */
    private String anyRuleId() {
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceBill, targetBill);
        return rules.isEmpty() ? "" : rules.get(0).getId();
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setCheckNewRight(boolean checkNewRight) {
        this.checkNewRight = checkNewRight;
    }

    public void setCheckSubmitRight(boolean checkSubmitRight) {
        this.checkSubmitRight = checkSubmitRight;
    }

    public void setCheckAuditRight(boolean checkAuditRight) {
        this.checkAuditRight = checkAuditRight;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void setOpBizRuleKey(String opBizRuleKey) {
        this.opBizRuleKey = opBizRuleKey;
    }

    public void setOpBizRuleName(String opBizRuleName) {
        this.opBizRuleName = opBizRuleName;
    }

    public void setTargetOperation(String targetOperation) {
        this.targetOperation = targetOperation;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void setMergeResult(boolean mergeResult) {
        this.mergeResult = mergeResult;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }

    public void setOneByOne(boolean oneByOne) {
        this.oneByOne = oneByOne;
    }

    public void setPartSuccess(boolean partSuccess) {
        this.partSuccess = partSuccess;
    }
}
