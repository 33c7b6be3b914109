/*
 * Tests ConvertService.push on source bills saved through BotpExample. They cover which source
 * rows become target rows and links, which rows conditions, row limits and permissions drop, and
 * where each message is reported. A dropped row is reported under its SourceRowId in the row
 * messages, while a push that yields nothing gives break messages instead. The tests change global
 * settings: a custom param, a system property, permission binding, the entry's mustInput and the
 * user. reset puts each of these back after every test, so each test starts from the same state.
 */
package kd.bos.service.botp.convert;

import static kd.bos.service.botp.example.BotpExample.RULE;
import static kd.bos.service.botp.example.BotpExample.pushArgs;
import static kd.bos.service.botp.example.BotpExample.rule;
import static kd.bos.service.botp.example.BotpExample.saveOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.botp.CustomParamsUtil;
import kd.bos.service.botp.example.BotpExample;

public class PushTest {

    /**
     * User 7 is the user the permission tests grant rights to.
     */
    @After
    public void reset() {
        CustomParamsUtil.setCustomParam("query_has_basedata_enable", null);
        System.clearProperty("demo_bos_push_limit_max_rows");
        PermissionServiceHelper.setBindingAddNewPermission(BotpExample.TARGET, false);
        ((EntryType) BotpExample.SOURCE_TYPE.getAllEntities().get("entryentity")).setMustInput(false);
        RequestContext.get().setUserId("7");
    }

    /**
     * Collects the values of one field over the rows, in row order.
     */
    private static List<Object> column(List<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(field)));
        return values;
    }

    private static List<DynamicObject> entries(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity");
    }

    @Test
    public void pushBuildsTargetBillsWithLinksAndReportsTheRowsLeftOut() {
        // The int array holds each row's qty, as the qty column of the multi-select test shows.
        // P-1's second row, with qty 0, is left out.
        DynamicObject order1 = saveOrder("P-1", 100, new int[] {5, 0});
        DynamicObject order2 = saveOrder("P-2", 100, new int[] {3});
        ConvertResultManager result = ConvertService.push(pushArgs(RULE, order1, order2));

        List<DynamicObject> bills = result.getTargetBills();
        // Gives one target bill per source bill, in the order the sources were passed.
        assertEquals(Arrays.asList("P-1", "P-2"), column(bills, "billno"));
        DynamicObject row = entries(bills.get(0)).get(0);
        assertEquals(1, entries(bills.get(0)).size());
        // The amount is 50 for qty 5 here, and 30 for qty 3 in the multi-select test.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) row.get("amount")));
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(row.get("tax").toString())));
        assertEquals(RULE, row.get("ruleid"));
        assertEquals(100L, ((DynamicObject) bills.get(0).get("org")).getPkValue());
        DynamicObject link = row.getDynamicObjectCollection("entryentity_lk").get(0);
        assertEquals(order1.getPkValue(), link.get("sbillid"));
        assertEquals(entries(order1).get(0).getPkValue(), link.get("sid"));
        // The picture path has exactly one reference after the push.
        assertEquals(1, ServiceFactory.getRefCount("/pic/P-1-1.png"));
        SourceRowId dropped = new SourceRowId(order1.getPkValue(), entries(order1).get(1).getPkValue());
        // The dropped row is reported under its source bill and row id with the filter-condition
        // message, not as a break message.
        assertEquals(Arrays.asList("不符合转换规则的数据筛选条件"), result.getReporter().getRowMessages().get(dropped));
    }

    @Test
    public void emptySelectionStopsWithTheNoSourceDataMessage() {
        ConvertResultManager result = ConvertService.push(pushArgs(RULE));
        assertTrue(result.getTargetBills().isEmpty());
        assertEquals(Arrays.asList("根据传入的源单内码，没有取到源单数据"), result.getReporter().getBreakMessages());
        ((EntryType) BotpExample.SOURCE_TYPE.getAllEntities().get("entryentity")).setMustInput(true);
        assertEquals(Arrays.asList("根据传入的源单内码，没有取到源单数据，可能是entryentity没有记录"),
                ConvertService.push(pushArgs(RULE)).getReporter().getBreakMessages());
    }

    @Test
    public void conditionsDropRowsOnEveryBranch() {
        ConvertRuleElement adv = rule("t_adv", "org");
        adv.getFilterPolicy().setAdvCondition(true);
        // Both advanced conditions must hold. Of qty 1, 3 and 6, only 3 lies between 1 and 5, so
        // only M2 is kept.
        adv.getFilterPolicy().getAdvConditions().addAll(Arrays.asList("qty > 1", "qty < 5"));
        ConvertRuleElement custom = rule("t_custom", "org");
        // Only qty 6 passes this custom filter, so only M3 is kept.
        custom.getFilterPolicy().getCustomFilters().add("qty >= 6");
        ConvertRuleCache.register(adv);
        ConvertRuleCache.register(custom);
        DynamicObject order = saveOrder("P-3", 100, new int[] {1, 3, 6});

        List<DynamicObject> advRows = entries(ConvertService.push(pushArgs("t_adv", order)).getTargetBills().get(0));
        assertEquals(Arrays.asList("M2"), column(advRows, "material"));
        List<DynamicObject> customRows = entries(ConvertService.push(pushArgs("t_custom", order)).getTargetBills().get(0));
        assertEquals(Arrays.asList("M3"), column(customRows, "material"));
        ConvertRuleElement advNone = rule("t_adv_none", "org");
        // Advanced conditions are on but none is listed, so nothing is filtered and all three rows
        // stay.
        advNone.getFilterPolicy().setAdvCondition(true);
        ConvertRuleCache.register(advNone);
        List<DynamicObject> advNoneRows = entries(ConvertService.push(pushArgs("t_adv_none", order)).getTargetBills().get(0));
        assertEquals(Arrays.asList("M1", "M2", "M3"), column(advNoneRows, "material"));
        // When every row of a push is dropped, the filter message comes back as a break message.
        ConvertResultManager none = ConvertService.push(pushArgs("t_custom", saveOrder("P-4", 100, new int[] {1})));
        assertEquals(Arrays.asList("不符合转换规则的数据筛选条件"), none.getReporter().getBreakMessages());
    }

    /** A multi-select field in the condition gives a query row per value; each source row still counts once. */
    @Test
    public void aMultiSelectConditionCountsEachSourceRowOnce() {
        ConvertRuleElement labels = rule("t_labels", "org");
        labels.getFilterPolicy().setExpression("qty > 0 and MulBasedataInclude(tags, 'T1')");
        FieldMapItem total = new FieldMapItem("totalqty", FieldConvertType.SourceField, "qty");
        total.setFieldSumType(FieldSumType.Sum);
        labels.getFieldMaps().add(total);
        ConvertRuleCache.register(labels);
        DynamicObject order = saveOrder("P-14", 100, new int[] {2, 3, 0}, 1L, 2L);
        ConvertResultManager result = ConvertService.push(pushArgs("t_labels", order));

        DynamicObject bill = result.getTargetBills().get(0);
        // totalqty is 2 + 3 = 5; counting a source row once per query row would double it.
        assertEquals("5", bill.get("totalqty").toString());
        assertEquals(Arrays.asList("2", "3"), column(entries(bill), "qty").stream().map(Object::toString).collect(Collectors.toList()));
        // The second target row carries the amount of the qty 3 row, 30.
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) entries(bill).get(1).get("amount")));
        SourceRowId dropped = new SourceRowId(order.getPkValue(), entries(order).get(2).getPkValue());
        assertEquals(Arrays.asList("不符合转换规则的数据筛选条件"), result.getReporter().getRowMessages().get(dropped));
    }

    @Test
    public void aRuleThatBreaksOffGivesOnlyItsReport() {
        ConvertRuleCache.register(rule("t_no_org", "999"));
        ConvertResultManager result = ConvertService.push(pushArgs("t_no_org", saveOrder("P-15", 100, new int[] {1})));
        assertTrue(result.getTargetBills().isEmpty());
        assertEquals(Arrays.asList("基础资料未分配给目标组织"), result.getReporter().getBreakMessages());
    }

    @Test
    public void tooManyRowsThrowUnlessTheTenantSwitchIsOff() {
        PushArgs args = pushArgs(RULE, saveOrder("P-5", 100, new int[] {1, 2}));
        // A limit of one row against two selected rows makes push throw a KDBizException whose
        // message starts with the over-limit text naming 1 row.
        args.getCustomParams().put("bos_max_push_rows", "1");
        try {
            ConvertService.push(args);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("您选择一次转换的数据量过大，超过（1行）"));
        }
        // Setting the system property to false lifts the limit for the same args, and both rows
        // land in one target bill.
        System.setProperty("demo_bos_push_limit_max_rows", "false");
        assertEquals(2, entries(ConvertService.push(args).getTargetBills().get(0)).size());
    }

    /** A head-linked rule: every source row of a bill links to the target head; repeated rows link once. */
    @Test
    public void linkRowsSkipRepeatedSourceRowsAndSumControlFields() {
        ConvertRuleElement headRule = new ConvertRuleElement("t_head", BotpExample.SOURCE, BotpExample.TARGET);
        // No target entity key is set, and the assertions read the links from the target head's
        // billhead_lk.
        headRule.getLinkEntityPolicy().setSourceEntityKey("entryentity");
        headRule.getFilterPolicy().setExpression("MulBasedataNotNull(tags)");
        FieldMapItem total = new FieldMapItem("totalqty", FieldConvertType.SourceField, "qty");
        total.setFieldSumType(FieldSumType.Sum);
        headRule.getFieldMaps().add(total);
        ConvertRuleCache.register(headRule);
        DynamicObject order = saveOrder("P-6", 100, new int[] {2, 3}, 1L, 2L);

        DynamicObject bill = ConvertService.push(pushArgs("t_head", order)).getTargetBills().get(0);
        List<DynamicObject> links = bill.getDynamicObjectCollection("billhead_lk");
        // The two source rows give two links with seq 1 and 2, and totalqty sums 2 + 3 = 5.
        assertEquals(column(entries(order), "id"), column(links, "sid"));
        assertEquals(Arrays.asList(1, 2), column(links, "seq"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) bill.get("totalqty")));
    }

    /** A link entry's "price_old" control field names a field that the target bill does not define. */
    @Test
    public void controlFieldsThatTheTargetLacksAreSkipped() {
        LinkEntryType link = new LinkEntryType("entryentity_lk");
        link.add(new DynamicProperty("id"), new DynamicProperty("seq"), new DynamicProperty("stableid"), new DynamicProperty("sbillid"),
                new DynamicProperty("sid"), new DynamicProperty("price_old"));
        EntryType entry = new EntryType("entryentity");
        entry.add(new DynamicProperty("id"), new DynamicProperty("seq"), new DynamicProperty("qty"), new LinkEntryProp("entryentity_lk", link));
        BillEntityType target = new BillEntityType("t_ctrl_bill");
        target.add(new DynamicProperty("id"), new EntryProp("entryentity", entry));
        EntityMetadataCache.register(target);
        ConvertRuleElement ctrl = new ConvertRuleElement("t_ctrl", BotpExample.SOURCE, "t_ctrl_bill");
        ctrl.getLinkEntityPolicy().setSourceEntityKey("entryentity");
        ctrl.getLinkEntityPolicy().setTargetEntityKey("entryentity");
        ctrl.getFieldMaps().add(new FieldMapItem("qty", FieldConvertType.SourceField, "qty"));
        ConvertRuleCache.register(ctrl);
        PushArgs args = pushArgs("t_ctrl", saveOrder("P-16", 100, new int[] {2}));
        args.setTargetEntityNumber("t_ctrl_bill");
        DynamicObject row = entries(ConvertService.push(args).getTargetBills().get(0)).get(0);
        // The push completes and still builds the single link row.
        assertEquals(1, row.getDynamicObjectCollection("entryentity_lk").size());
    }

    /**
     * Cancels every link the rule would create.
     */
    public static class CancelLinkPlugIn extends AbstractConvertPlugIn {
        @Override
        public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
            e.setCancel(true);
        }
    }

    @Test
    public void noLinksAreBuiltWhenAPlugInTheRuleNamesCancelsOrTheRuleOnlyCopies() {
        ConvertRuleElement plugInRule = rule("t_plugin", "org");
        plugInRule.getPlugins().add(CancelLinkPlugIn.class.getName());
        ConvertRuleElement onlyCopy = rule("t_copy", "org");
        onlyCopy.getLinkEntityPolicy().setLinkRecordType(LinkRecordType.OnlyCopy);
        DynamicObject order = saveOrder("P-7", 100, new int[] {1});
        for (ConvertRuleElement noLinks : new ConvertRuleElement[] {plugInRule, onlyCopy}) {
            ConvertRuleCache.register(noLinks);
            DynamicObject row = entries(ConvertService.push(pushArgs(noLinks.getId(), order)).getTargetBills().get(0)).get(0);
            // A null qty reads as 0, so the check fails instead of throwing; fields are still
            // copied although no link is built.
            assertEquals(1, row.get("qty") == null ? 0 : ((BigDecimal) row.get("qty")).intValue());
            assertTrue(row.getDynamicObjectCollection("entryentity_lk").isEmpty());
            // ruleid stays empty when no link is made.
            assertEquals(null, row.get("ruleid"));
        }
    }

    @Test
    public void billTableOnlyRulesWithTheBasedataQueryGiveTheSameBills() {
        ConvertRuleElement billTable = rule("t_billtable", "org");
        billTable.getOptionPolicy().setOnlyReadBillTable("true");
        ConvertRuleCache.register(billTable);
        // The rule reads only the bill table while the basedata query switch is on; reset clears
        // the switch afterwards.
        CustomParamsUtil.setCustomParam("query_has_basedata_enable", "true");
        DynamicObject bill = ConvertService.push(pushArgs("t_billtable", saveOrder("P-8", 200, new int[] {4}))).getTargetBills().get(0);
        // Org 200 and qty 4 still come through this path.
        assertEquals(200L, ((DynamicObject) bill.get("org")).getPkValue());
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) entries(bill).get(0).get("qty")));
    }

    @Test
    public void mulBasedataConditionsSeeEveryValueOfTheRow() {
        ConvertRuleElement tagRule = rule("t_tags", "org");
        tagRule.getFilterPolicy().setExpression("MulBasedataNotInclude(tags, 'T1')");
        ConvertRuleCache.register(tagRule);
        DynamicObject both = saveOrder("P-9", 100, new int[] {1}, 2L, 1L);
        DynamicObject other = saveOrder("P-10", 100, new int[] {1}, 2L);
        // P-9 carries P-10's value plus one more and is dropped, so the condition checks the row's
        // later value too, not only the first.
        ConvertResultManager result = ConvertService.push(pushArgs("t_tags", both, other));
        assertEquals(Arrays.asList("P-10"), column(result.getTargetBills(), "billno"));
    }

    @Test
    public void billsOfOrgsWithoutTheNewPermissionAreLeftOut() {
        // With binding on, user 7 holds the new right only in org 100, so the org 200 bill is left
        // out and reported on its row.
        PermissionServiceHelper.setBindingAddNewPermission(BotpExample.TARGET, true);
        PermissionServiceHelper.grant(7L, BotpExample.TARGET, "47156aff000000ac", Arrays.asList(100L));
        DynamicObject allowed = saveOrder("P-11", 100, new int[] {1});
        DynamicObject denied = saveOrder("P-12", 200, new int[] {1});
        ConvertResultManager result = ConvertService.push(pushArgs(RULE, allowed, denied));
        assertEquals(Arrays.asList("P-11"), column(result.getTargetBills(), "billno"));
        SourceRowId deniedRow = new SourceRowId(denied.getPkValue(), entries(denied).get(0).getPkValue());
        assertEquals(Arrays.asList("没有目标组织(200)的新增权限，不能生成目标单。"), result.getReporter().getRowMessages().get(deniedRow));
    }

    @Test
    public void aDeclaredRightOrAnUnboundTargetKeepsEveryBill() {
        PermissionServiceHelper.grant(7L, BotpExample.TARGET, "47156aff000000ac", Arrays.asList(100L));
        DynamicObject denied = saveOrder("P-13", 200, new int[] {1});
        // With binding off, the same org 200 bill is pushed even though the right covers only org
        // 100.
        assertEquals(1, ConvertService.push(pushArgs(RULE, denied)).getTargetBills().size());
        PermissionServiceHelper.setBindingAddNewPermission(BotpExample.TARGET, true);
        PushArgs declared = pushArgs(RULE, denied);
        // With binding on, setHasRight(true) skips the check.
        declared.setHasRight(true);
        assertEquals(1, ConvertService.push(declared).getTargetBills().size());
        PushArgs optionTrue = pushArgs(RULE, denied);
        // A botp_hasright custom param of "true" also skips the check.
        optionTrue.getCustomParams().put("botp_hasright", "true");
        assertEquals(1, ConvertService.push(optionTrue).getTargetBills().size());
        PushArgs optionFalse = pushArgs(RULE, denied);
        optionFalse.setHasRight(true);
        // A botp_hasright custom param of "false" overrides setHasRight(true), and the bill is
        // left out.
        optionFalse.getCustomParams().put("botp_hasright", "false");
        assertEquals(0, ConvertService.push(optionFalse).getTargetBills().size());
        RequestContext.get().setUserId("8");
        // User 8, who holds the right in all orgs, gets the org 200 bill.
        PermissionServiceHelper.grantAllOrgs(8L, BotpExample.TARGET, "47156aff000000ac");
        assertEquals(1, ConvertService.push(pushArgs(RULE, denied)).getTargetBills().size());
    }
}
