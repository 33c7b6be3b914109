/*
 * Tests the automatic push from orders into invoices when an order is audited. It covers the
 * OperateAutoPushFacade hooks, which push only when async auto push is enabled, and
 * AutoPushOpAsync.excuteAutoPush called directly, whose report messages are checked. invoicesOf
 * reads back what was pushed by following link rows to the order, and report collects the push
 * messages, all of which must be at Info level. The enabling switches live in the bill parameter
 * cache and in custom params, so reset clears them after each test.
 */
package kd.bos.service.operation.bizrule;

import static kd.bos.service.botp.example.BotpExample.RULE;
import static kd.bos.service.botp.example.BotpExample.SOURCE;
import static kd.bos.service.botp.example.BotpExample.SOURCE_TYPE;
import static kd.bos.service.botp.example.BotpExample.TARGET;
import static kd.bos.service.botp.example.BotpExample.autoPushRule;
import static kd.bos.service.botp.example.BotpExample.registerAudit;
import static kd.bos.service.botp.example.BotpExample.rule;
import static kd.bos.service.botp.example.BotpExample.runOperation;
import static kd.bos.service.botp.example.BotpExample.saveOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.service.botp.facade.OperateAutoPushFacade;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.botp.CustomParamsUtil;

public class AutoPushTest {

    @After
    public void reset() {
        // Removes the per-bill async flag and both custom switches so no test sees another's
        // settings.
        SystemParamServiceHelper.loadBillParameterObjectFromCache(SOURCE).remove("autopushasync");
        CustomParamsUtil.setCustomParam("BOS_BOTP_CHECKRULE_MATCH", null);
        CustomParamsUtil.setCustomParam("KEY_BOTP_AUTO_PUSH_ASYNC_ENABLE", null);
    }

    /** The invoices linked to an order, with their status. */
    private static List<Object> invoicesOf(DynamicObject order) {
        // One status is added per linked invoice row, so an invoice with two rows from the order
        // would appear twice.
        List<Object> statuses = new ArrayList<>();
        for (DynamicObject invoice : BusinessDataReader.loadAll(TARGET)) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity")) {
                // Rows without link entries are skipped before the first link is read, and only a
                // row's first link is compared with the order.
                if (!row.getDynamicObjectCollection("entryentity_lk").isEmpty()
                        && order.getPkValue().equals(row.getDynamicObjectCollection("entryentity_lk").get(0).get("sbillid"))) {
                    statuses.add(invoice.get("billstatus"));
                }
            }
        }
        return statuses;
    }

    private static List<String> report(OpBizRule rule, Map<String, Object> operateMeta, DynamicObject... orders) {
        // Setters supply the bill type, operation meta, option, rule and bills; excuteAutoPush is
        // then given the orders again.
        AutoPushOpAsync autoPush = new AutoPushOpAsync();
        autoPush.setBillEntityType(SOURCE_TYPE);
        autoPush.setOperateMeta(operateMeta);
        autoPush.setOption(OperateOption.create());
        autoPush.setBizRule(rule);
        autoPush.setDataEntities(orders);
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : autoPush.excuteAutoPush(orders).getAllErrorInfo()) {
            // Even refusals and failures are expected at Info level.
            assertEquals(ErrorLevel.Info, info.getLevel());
            messages.add(info.getMessage());
        }
        return messages;
    }

    @Test
    public void theOperationHooksHandTheBillsToTheAutoPushWhenAsyncIsOn() {
        // registerAudit returns the audit operation meta carrying the auto-push rule; runOperation
        // gets no operation object, only this meta.
        Map<String, Object> auditMeta = registerAudit(autoPushRule(RULE));
        // This bill parameter turns on async auto push for orders, which is what lets the hooks
        // push.
        SystemParamServiceHelper.loadBillParameterObjectFromCache(SOURCE).put("autopushasync", true);
        DynamicObject[] orders = {saveOrder("A-1", 100, new int[] {1}), saveOrder("A-2", 100, new int[] {2})};
        runOperation(new OperateAutoPushFacade(), SOURCE_TYPE, null, auditMeta, OperateOption.create(), orders);
        // Each order gets one invoice row with status B.
        assertEquals(Arrays.asList("B"), invoicesOf(orders[0]));
        assertEquals(Arrays.asList("B"), invoicesOf(orders[1]));

        // With the bill parameter gone, the custom switch alone must enable the push.
        SystemParamServiceHelper.loadBillParameterObjectFromCache(SOURCE).remove("autopushasync");
        CustomParamsUtil.setCustomParam("KEY_BOTP_AUTO_PUSH_ASYNC_ENABLE", "true");
        DynamicObject[] later = {saveOrder("A-3", 100, new int[] {3})};
        runOperation(new OperateAutoPushFacade(), SOURCE_TYPE, null, auditMeta, OperateOption.create(), later);
        assertEquals(Arrays.asList("B"), invoicesOf(later[0]));
    }

    @Test
    public void withoutAsyncAutoPushTheHooksPushNothing() {
        Map<String, Object> auditMeta = registerAudit(autoPushRule(RULE));
        DynamicObject[] orders = {saveOrder("A-4", 100, new int[] {1})};
        runOperation(new OperateAutoPushFacade(), SOURCE_TYPE, null, auditMeta, OperateOption.create(), orders);
        // With neither switch set, the audit leaves the order without invoices.
        assertEquals(Collections.emptyList(), invoicesOf(orders[0]));
    }

    @Test
    public void excuteAutoPushPushesAndReportsAtInfoLevel() {
        DynamicObject order = saveOrder("A-5", 100, new int[] {4});
        // One Info message reports one invoice generated and saved by the audit rule.
        assertEquals(Arrays.asList("自动下推报告 - 审核：生成并保存了1张ex_invoice。"), report(autoPushRule(RULE), registerAudit(autoPushRule(RULE)), order));
        assertEquals(Arrays.asList("B"), invoicesOf(order));
    }

    @Test
    public void theAuditAfterThePushNeedsTheAuditRightWhenTheRuleChecksIt() {
        OpBizRule audit = autoPushRule(RULE);
        // The rule's parameter text is rewritten to use audit instead of submit, and gains the
        // submit-right and audit-right checks before its closing brace.
        audit.setParameter(audit.getParameter().replace("\"submit\"", "\"audit\"").replace("}", ",\"checkSubmitRight\":true,\"checkAuditRight\":true}"));
        // Org 200 has no audit right on invoices yet.
        DynamicObject refused = saveOrder("A-7", 200, new int[] {1});
        List<String> messages = report(audit, registerAudit(audit), refused);
        // Two messages are expected, and the first begins with the missing audit right for target
        // org 200.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("自动下推报告 - 没有目标组织(200)的audit权限"));
        // The invoice is still pushed and linked to the order, but its status reads null.
        assertEquals(Arrays.asList((Object) null), invoicesOf(refused));

        // Granting audit on the invoice bill for org 200 lets the next order's push audit its
        // invoice, leaving status C.
        PermissionServiceHelper.grant(7L, TARGET, "audit", Arrays.asList(200L));
        DynamicObject granted = saveOrder("A-8", 200, new int[] {1});
        assertEquals(Arrays.asList("自动下推报告 - 审核：生成并保存了1张ex_invoice。"), report(audit, registerAudit(audit), granted));
        assertEquals(Arrays.asList("C"), invoicesOf(granted));
    }

    /** "@all" names no rule: the first rule registered for the two bills is used (the id of the second puts it first in a hash map). */
    @Test
    public void aBlankRuleIdUsesTheFirstRuleRegisteredForTheBills() {
        // A second rule for the same bills is registered, with a filter that needs qty above 100.
        ConvertRuleElement second = rule("t_second_1120", "org");
        second.getFilterPolicy().setExpression("qty > 100");
        ConvertRuleCache.register(second);
        DynamicObject order = saveOrder("A-9", 100, new int[] {1});
        // The push still yields one invoice in status B through the rule picked for "@all".
        assertEquals(Arrays.asList("自动下推报告 - 审核：生成并保存了1张ex_invoice。"), report(autoPushRule("@all"), registerAudit(autoPushRule("@all")), order));
        assertEquals(Arrays.asList("B"), invoicesOf(order));
    }

    @Test
    public void excuteAutoPushRefusesPushAndSaveToTheSameTargetNoDataAndUnmatchedRules() {
        // Operation meta for a push-and-save into the same target bill, which auto push refuses to
        // follow.
        Map<String, Object> pushAndSave = new HashMap<>();
        pushAndSave.put("type", "pushandsave");
        pushAndSave.put("parameter", Collections.singletonMap("targetbill", TARGET));
        DynamicObject order = saveOrder("A-6", 100, new int[] {1});
        assertEquals(Arrays.asList("自动下推报告 - current op is pushandsave, cann't execute autopush bizerule again"),
                report(autoPushRule(RULE), pushAndSave, order));
        // No bills are given, so the report states there is no data.
        assertEquals(Arrays.asList("自动下推报告 - no data to execute autopush bizerule"), report(autoPushRule(RULE), registerAudit(autoPushRule(RULE))));

        // With rule matching checked, a rule whose source is another bill does not match the
        // orders.
        CustomParamsUtil.setCustomParam("BOS_BOTP_CHECKRULE_MATCH", "true");
        ConvertRuleCache.register(new ConvertRuleElement("t_other", "other_bill", TARGET));
        assertEquals(Arrays.asList("自动下推报告 - 审核-自动下推失败: 无匹配规则"), report(autoPushRule("t_other"), registerAudit(autoPushRule("t_other")), order));
        // None of the refused runs produced an invoice for the order.
        assertEquals(Collections.emptyList(), invoicesOf(order));
    }
}
