/*
 * Checks ConvertService.pushAndSave end to end against the in-memory store. Most tests build or
 * adjust a conversion rule with the BotpExample helpers and register it in ConvertRuleCache. Each
 * test saves source orders and pushes them, and most then read the target bills back by the ids
 * the ConvertResultManager returns. The assertions look at the converted entry rows, head values,
 * the reporter's per-source-row messages, progress recorded under a job task id, and the
 * exceptions thrown when limits are exceeded. Some tests change shared settings (a custom
 * parameter and whether the target entry is required), and the After method puts them back.
 */
package kd.bos.service.operation.bizrule;

import static kd.bos.service.botp.example.BotpExample.RULE;
import static kd.bos.service.botp.example.BotpExample.SOURCE;
import static kd.bos.service.botp.example.BotpExample.TARGET;
import static kd.bos.service.botp.example.BotpExample.TARGET_TYPE;
import static kd.bos.service.botp.example.BotpExample.pushArgs;
import static kd.bos.service.botp.example.BotpExample.rule;
import static kd.bos.service.botp.example.BotpExample.saveOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertService;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.util.botp.CustomParamsUtil;
import kd.bos.util.botp.JobFormProgressUtil;

public class PushAndSaveTest {

    @After
    public void reset() {
        // Runs after every test. It clears the maximum-entry-count parameter that
        // targetBillsOverTheEntryLimitsStopThePush sets. It also makes the target entry optional
        // again after aBillThatTheSaveRefusesIsReportedWithTheSavesMessage requires it. Both
        // settings are shared, so without this a test run later would push under the wrong limit
        // or have its bills refused.
        CustomParamsUtil.setCustomParam("KEY_BOTP_TARGET_BILL_MAX_ENTRY_COUNT", null);
        ((EntryType) TARGET_TYPE.getAllEntities().get("entryentity")).setMustInput(false);
    }

    private static DynamicObject stored(Object id) {
        // The reader leaves out ids it does not find. An empty array therefore means the id was
        // never saved or was deleted, and the method then returns null.
        DynamicObject[] bills = BusinessDataReader.load(new Object[] {id}, TARGET_TYPE);
        return bills.length == 0 ? null : bills[0];
    }

    private static List<Object> materials(DynamicObject bill) {
        List<Object> materials = new ArrayList<>();
        // Collects the materials in entry-row order, so the assertions also check that rows keep
        // their source order.
        bill.getDynamicObjectCollection("entryentity").forEach(row -> materials.add(row.get("material")));
        return materials;
    }

    @Test
    public void aBillLargerThanABatchIsSplitAndJoinedAgain() {
        PushArgs args = pushArgs(RULE, saveOrder("S-3", 100, new int[] {1, 2, 3, 4, 5}));
        // The job task id is the key under which the push records its progress; the last assertion
        // reads the percentages back by the same key.
        args.setJobTaskId("split");
        // With a batch size of 2 the five source rows go through more than one batch, yet a single
        // target bill holding all five materials in source order is expected.
        args.getCustomParams().put("key_cus_botp_oneBatch_count", "2");
        ConvertResultManager result = ConvertService.pushAndSave(args);
        DynamicObject bill = stored(result.getTargetBillIds().iterator().next());
        assertEquals(Arrays.asList("M1", "M2", "M3", "M4", "M5"), materials(bill));
        assertEquals(Arrays.asList("2%", "4%", "5%", "35% (2/1)", "65% (4/1)", "95% (5/1)"), JobFormProgressUtil.getProgress("split"));
    }

    @Test
    public void aRowMustPassEveryCustomFilter() {
        ConvertRuleElement filtered = rule("t_filters", "org");
        // A row must pass both filters. Of the rows 1 and 5, the row of 5 passes "qty > 0" but
        // fails "qty < 2", so only M1 reaches the target bill.
        filtered.getFilterPolicy().getCustomFilters().addAll(Arrays.asList("qty > 0", "qty < 2"));
        ConvertRuleCache.register(filtered);
        DynamicObject order = saveOrder("S-7", 100, new int[] {1, 5});
        ConvertResultManager result = ConvertService.pushAndSave(pushArgs("t_filters", order));
        assertEquals(Arrays.asList("M1"), materials(stored(result.getTargetBillIds().iterator().next())));
        // The rejected row is identified by its bill id and its entry row id, the pair the
        // reporter keys its messages by.
        SourceRowId failed = new SourceRowId(order.getPkValue(), order.getDynamicObjectCollection("entryentity").get(1).getPkValue());
        assertEquals(Arrays.asList("不符合转换规则的数据筛选条件"), result.getReporter().getRowMessages().get(failed));
    }

    /** Head values of a bill split over batches: the sum of all its rows and the value of its first row. */
    @Test
    public void aSplitBillGetsItsHeadFromAllItsRows() {
        ConvertRuleElement head = rule("t_split_head", "org");
        // Replaces the first field map of the rule from rule(), so the head billno takes a source
        // row's material.
        head.getFieldMaps().set(0, new FieldMapItem("billno", FieldConvertType.SourceField, "material"));
        FieldMapItem total = new FieldMapItem("totalqty", FieldConvertType.SourceField, "qty");
        // With Sum, totalqty adds up the qty of the converted rows instead of taking one row's
        // value.
        total.setFieldSumType(FieldSumType.Sum);
        head.getFieldMaps().add(total);
        ConvertRuleCache.register(head);
        PushArgs args = pushArgs("t_split_head", saveOrder("S-8", 100, new int[] {1, 0, 3, 8, 6}));
        // Batches of three split the rows {1, 0, 3, 8, 6} over two batches. The 0 row (M2) is left
        // out of the bill, so the expected total is 1 + 3 + 8 + 6 = 18, taken across both batches,
        // and billno is M1, the first converted row.
        args.getCustomParams().put("key_cus_botp_oneBatch_count", "3");
        DynamicObject bill = stored(ConvertService.pushAndSave(args).getTargetBillIds().iterator().next());
        assertEquals(Arrays.asList("M1", "M3", "M4", "M5"), materials(bill));
        assertEquals("18", bill.get("totalqty").toString());
        assertEquals("M1", bill.get("billno"));
    }

    /** A condition on a multi-select field judges each row on all its values, as the push does. */
    @Test
    public void multiSelectConditionsSaveWhatThePushConverts() {
        ConvertRuleElement include = rule("t_save_include", "org");
        include.getFilterPolicy().setExpression("MulBasedataInclude(tags, 'T1')");
        ConvertRuleElement notInclude = rule("t_save_not_include", "org");
        notInclude.getFilterPolicy().setExpression("MulBasedataNotInclude(tags, 'T1')");
        ConvertRuleCache.register(include);
        ConvertRuleCache.register(notInclude);
        // S-9 carries two extra ids and S-10 only the first of them. Both orders go into each
        // push, so each rule must keep one order and reject the other.
        DynamicObject both = saveOrder("S-9", 100, new int[] {2, 3}, 2L, 1L);
        DynamicObject other = saveOrder("S-10", 100, new int[] {4}, 2L);

        ConvertResultManager included = ConvertService.pushAndSave(pushArgs("t_save_include", both, other));
        DynamicObject bill = stored(included.getTargetBillIds().iterator().next());
        // Under the include rule, S-9 becomes the bill with both its rows, of qty 2 and 3.
        assertEquals(Arrays.asList("S-9", "2", "3"), Arrays.asList(bill.get("billno"), bill.getDynamicObjectCollection("entryentity").get(0).get("qty").toString(),
                bill.getDynamicObjectCollection("entryentity").get(1).get("qty").toString()));
        // The only reported row is S-10's single row; S-9's rows pass and carry no message.
        assertEquals(Collections.singleton(new SourceRowId(other.getPkValue(), other.getDynamicObjectCollection("entryentity").get(0).getPkValue())),
                included.getReporter().getRowMessages().keySet());
        ConvertResultManager notIncluded = ConvertService.pushAndSave(pushArgs("t_save_not_include", both, other));
        // The not-include rule gives the reverse: exactly one bill, made from S-10.
        assertEquals(Arrays.asList("S-10"), notIncluded.getTargetBillIds().stream().map(id -> stored(id).get("billno")).collect(Collectors.toList()));
    }

    /** A head-linked rule makes no invoice rows, and the save refuses an invoice whose entry is required. */
    @Test
    public void aBillThatTheSaveRefusesIsReportedWithTheSavesMessage() {
        // This rule is built without rule() and maps only billno from head to head, while its link
        // policy points at the source entry, so the target bill gets no entry rows.
        ConvertRuleElement headLinked = new ConvertRuleElement("t_head_save", SOURCE, TARGET);
        headLinked.getLinkEntityPolicy().setSourceEntityKey("entryentity");
        headLinked.getFieldMaps().add(new FieldMapItem("billno", FieldConvertType.SourceField, "billno"));
        ConvertRuleCache.register(headLinked);
        ((EntryType) TARGET_TYPE.getAllEntities().get("entryentity")).setMustInput(true);
        DynamicObject order = saveOrder("S-11", 100, new int[] {1});
        ConvertResultManager result = ConvertService.pushAndSave(pushArgs("t_head_save", order));
        // No bill is saved. The save's message is reported against the source's only entry row.
        assertTrue(result.getTargetBillIds().isEmpty());
        SourceRowId row = new SourceRowId(order.getPkValue(), order.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        assertEquals(Arrays.asList("Entry entryentity requires at least one row."), result.getReporter().getRowMessages().get(row));
    }

    /**
     * After field mapping has filled the target rows, this plug-in throws a KDBizException for any
     * target bill holding a row with material M3. The test expects that text as the message of the
     * M3 source row.
     */
    public static class FailOnM3PlugIn extends AbstractConvertPlugIn {
        @Override
        public void afterFieldMapping(AfterFieldMappingEventArgs e) {
            for (ExtendedDataEntity row : e.getTargetExtDataEntitySet().FindByEntityKey("entryentity")) {
                if ("M3".equals(row.getDataEntity().get("material"))) {
                    throw new KDBizException("M3 is not sold");
                }
            }
        }
    }

    @Test
    public void aFailedBatchDeletesItsTargetAndReportsItsRows() {
        ConvertRuleElement failing = rule("t_fail", "org");
        failing.getPlugins().add(FailOnM3PlugIn.class.getName());
        ConvertRuleCache.register(failing);
        DynamicObject good = saveOrder("S-4", 100, new int[] {1, 2});
        DynamicObject bad = saveOrder("S-5", 100, new int[] {1, 2, 3});
        PushArgs args = pushArgs("t_fail", good, bad);
        // With batches of two, S-4's rows {1, 2} and S-5's rows {1, 2, 3} take more than one
        // batch. S-5's M3 row makes its batch fail.
        args.getCustomParams().put("key_cus_botp_oneBatch_count", "2");
        ConvertResultManager result = ConvertService.pushAndSave(args);

        assertEquals(1, result.getTargetBillIds().size());
        assertEquals("S-4", stored(result.getTargetBillIds().iterator().next()).get("billno"));
        // S-5 is missing from the returned ids, and no bill numbered S-5 is left in the store
        // either, so any part of it that was written has been removed.
        assertTrue(BusinessDataReader.loadAll(TARGET).stream().noneMatch(bill -> "S-5".equals(bill.get("billno"))));
        DynamicObject badRow = bad.getDynamicObjectCollection("entryentity").get(2);
        assertEquals(Arrays.asList("M3 is not sold"), result.getReporter().getRowMessages().get(new SourceRowId(bad.getPkValue(), badRow.getPkValue())));
        // Exactly one message is expected: S-5's M1 and M2 rows and every row of S-4 get none.
        assertEquals(1, result.getReporter().getRowMessages().size());
    }

    @Test
    public void targetBillsOverTheEntryLimitsStopThePush() {
        // A new int[20001] holds 20001 zeros. The rule's filter expression is cleared before the
        // push.
        DynamicObject huge = saveOrder("S-6", 100, new int[20001]);
        ConvertRuleElement positive = rule("t_huge", "org");
        positive.getFilterPolicy().setExpression(null);
        ConvertRuleCache.register(positive);
        CustomParamsUtil.setCustomParam("KEY_BOTP_TARGET_BILL_MAX_ENTRY_COUNT", "5");
        try {
            ConvertService.pushAndSave(pushArgs("t_huge", huge));
            // fail() throws AssertionError, which the KDBizException catch does not take, so a
            // push that finishes without the limit error fails the test.
            fail();
        } catch (KDBizException e) {
            assertEquals("超出目标单最大分录数量限制20000条，已终止单据转换。", e.getMessage());
        }
        // Switching the rule to whole-bill push turns the same overflow into the other message,
        // which asks to switch that parameter off.
        positive.setBillPush(true);
        try {
            ConvertService.pushAndSave(pushArgs("t_huge", huge));
            fail();
        } catch (KDBizException e) {
            assertEquals("生成的目标单分录行数超过20000行，请关闭“整单下推”参数后再执行下推。", e.getMessage());
        }
    }
}
