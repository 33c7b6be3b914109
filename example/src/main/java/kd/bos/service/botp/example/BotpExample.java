/*
 * The example: does the host's part (registers an order and an invoice bill type, convert rules
 * and a few bills in the platform stand-in), then runs each job once from its start and prints
 * what came back: push, push and save, GetRelationOrg, main-org permission with a multi-select
 * condition, write-back tracking through the bill operation hooks, and auto push.
 */
package kd.bos.service.botp.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ConvertRuleRecordProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertService;
import kd.bos.service.botp.facade.OperateAutoPushFacade;
import kd.bos.service.botp.facade.OperateBfFacade;
import kd.bos.service.botp.track.TrackerEntityType;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.bizrule.AutoPushOpAsync;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.botp.JobFormProgressUtil;

/**
 * Shared metadata and helpers for main. The static block registers the types, base data, default
 * rule and request user before any helper runs, because saveOrder, pushArgs and every push look
 * these up by number or id.
 */
public class BotpExample {
    /**
     * SOURCE and TARGET are the entity numbers used three ways: to register the bill types, to
     * build the rule in rule(), and in every PushArgs.
     */
    public static final String SOURCE = "ex_order";
    public static final String TARGET = "ex_invoice";
    /**
     * The id of the default rule, which the static block registers. pushArgs and autoPushRule
     * refer to the rule by this id.
     */
    public static final String RULE = "ex_order_invoice";
    /**
     * ORG and TAG are base data types with only id and number. basedata() fills both fields, and
     * printBills shows an org's number.
     */
    public static final MainEntityType ORG = new MainEntityType("bos_org");
    public static final MainEntityType TAG = new MainEntityType("ex_tag");
    public static final BillEntityType SOURCE_TYPE = new BillEntityType(SOURCE);
    public static final BillEntityType TARGET_TYPE = new BillEntityType(TARGET);

    static {
        ORG.add(new DynamicProperty("id"), new DynamicProperty("number"));
        TAG.add(new DynamicProperty("id"), new DynamicProperty("number"));
        // The order's entry rows. The rule links source entryentity to target entryentity, so each
        // of these rows is a source row of the conversion.
        EntryType orderEntry = new EntryType("entryentity");
        orderEntry.add(new DynamicProperty("id"), new DynamicProperty("seq"), new DynamicProperty("material"), new DynamicProperty("qty"),
                new DynamicProperty("price"), new DynamicProperty("picture"));
        // The org field is single base data that points at ORG. The tags field is multi-select
        // base data that points at TAG; the MulBasedataInclude filter in main reads it.
        SOURCE_TYPE.add(new DynamicProperty("id"), new DynamicProperty("billno"), new BasedataProp("org", ORG), new MulBasedataProp("tags", TAG),
                new EntryProp("entryentity", orderEntry));
        // Each invoice row carries its own link rows. They record the source bill id (sbillid),
        // the source row id (sid) and qty_old, and printBills prints all three.
        LinkEntryType link = new LinkEntryType("entryentity_lk");
        link.add(new DynamicProperty("id"), new DynamicProperty("seq"), new DynamicProperty("stableid"), new DynamicProperty("sbillid"),
                new DynamicProperty("sid"), new DynamicProperty("qty_old"));
        EntryType invoiceEntry = new EntryType("entryentity");
        // ruleid is kept in a variable because it is both a column of the row and the field that
        // ConvertRuleRecordProp is bound to. printBills shows it as "rule=".
        DynamicProperty ruleId = new DynamicProperty("ruleid");
        invoiceEntry.add(new DynamicProperty("id"), new DynamicProperty("seq"), new DynamicProperty("material"), new DynamicProperty("qty"),
                new DynamicProperty("amount"), new DynamicProperty("tax"), new PictureProp("picture"), ruleId,
                new ConvertRuleRecordProp("convertrule", ruleId), new LinkEntryProp("entryentity_lk", link));
        // A second link entry at the bill head, holding totalqty_old next to the head's totalqty.
        LinkEntryType headLink = new LinkEntryType("billhead_lk");
        headLink.add(new DynamicProperty("id"), new DynamicProperty("seq"), new DynamicProperty("stableid"), new DynamicProperty("sbillid"),
                new DynamicProperty("sid"), new DynamicProperty("totalqty_old"));
        TARGET_TYPE.add(new DynamicProperty("id"), new DynamicProperty("billno"), new BasedataProp("org", ORG), new DynamicProperty("billstatus"),
                new DynamicProperty("totalqty"), new EntryProp("entryentity", invoiceEntry), new LinkEntryProp("billhead_lk", headLink));
        // The invoice's main org is its org field. The permission section of main grants creation
        // by org, so it depends on this setting.
        TARGET_TYPE.setMainOrg("org");
        // Registering all four types before any save lets BusinessDataReader and the convert
        // service find them by number.
        Arrays.asList(ORG, TAG, SOURCE_TYPE, TARGET_TYPE).forEach(EntityMetadataCache::register);
        // Saves orgs 100, 200 and 300 with the numbers ORG100, ORG200 and ORG300. saveOrder can
        // only load an org saved here.
        for (long org : new long[] {100, 200, 300}) {
            BusinessDataWriter.save(new DynamicObject[] {basedata(ORG, org, "ORG" + org)});
        }
        // Tag ids 1 and 2 get the numbers T1 and T2. The tag filter in main names 'T1', the number
        // of id 1.
        BusinessDataWriter.save(new DynamicObject[] {basedata(TAG, 1L, "T1"), basedata(TAG, 2L, "T2")});
        // The default rule copies the org with the plain formula "org", so each invoice keeps the
        // org of its order.
        ConvertRuleCache.register(rule(RULE, "org"));
        // The user id is set as the string "7". The permission section grants user 7L, so the two
        // must agree for the grant to apply.
        RequestContext.get().setUserId("7");
        RequestContext.get().setTenantCode("demo");
    }

    private static DynamicObject basedata(MainEntityType type, long id, String number) {
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", id);
        obj.set("number", number);
        return obj;
    }

    /** The order-to-invoice rule: entries linked row by row, rows with qty 0 left out, org mapped by orgFormula. */
    public static ConvertRuleElement rule(String id, String orgFormula) {
        // The rule's source and target are always SOURCE and TARGET. Only the id and the org
        // formula vary, and callers may change other policies afterwards, as the tag rule does.
        ConvertRuleElement rule = new ConvertRuleElement(id, SOURCE, TARGET);
        rule.getLinkEntityPolicy().setSourceEntityKey("entryentity");
        rule.getLinkEntityPolicy().setTargetEntityKey("entryentity");
        // Rows are filtered by qty, so SO-1's second row, with qty 0, produces no invoice row.
        rule.getFilterPolicy().setExpression("qty > 0");
        FieldMapItem qty = new FieldMapItem("qty", FieldConvertType.SourceField, "qty");
        // With Sum, qty values are added whenever several source rows fall into one target row.
        qty.setFieldSumType(FieldSumType.Sum);
        // amount is computed as qty * price; an order row with qty 5 at price 10 gives 50. The
        // order has no amount field, so the tax formula relies on the computed amount, and 50 / 10
        // gives 5.
        rule.getFieldMaps().addAll(Arrays.asList(new FieldMapItem("billno", FieldConvertType.SourceField, "billno"),
                new FieldMapItem("org", FieldConvertType.Formula, orgFormula), new FieldMapItem("material", FieldConvertType.SourceField, "material"),
                qty, new FieldMapItem("amount", FieldConvertType.Formula, "qty * price"),
                new FieldMapItem("tax", FieldConvertType.Formula, "amount / 10"), new FieldMapItem("picture", FieldConvertType.SourceField, "picture")));
        return rule;
    }

    /** Saves an order of one org with the given tags and one entry row per quantity (price 10). */
    public static DynamicObject saveOrder(String billno, long org, int[] qtys, long... tags) {
        DynamicObject order = new DynamicObject(SOURCE_TYPE);
        order.set("billno", billno);
        // Loads the saved org by id and stores the whole object in the base data field. The org
        // must be one of those the static block saved.
        order.set("org", BusinessDataReader.load(new Object[] {org}, ORG)[0]);
        MulBasedataDynamicObjectCollection tagValues = new MulBasedataDynamicObjectCollection();
        for (long tag : tags) {
            // Each tag becomes one item of the multi-select's own item type, and its fbasedataid
            // holds the loaded TAG object. Passing no tags leaves the collection empty.
            DynamicObject item = new DynamicObject(((MulBasedataProp) SOURCE_TYPE.getProperty("tags")).getDynamicCollectionItemPropertyType());
            item.set("fbasedataid", BusinessDataReader.load(new Object[] {tag}, TAG)[0]);
            tagValues.add(item);
        }
        order.set("tags", tagValues);
        for (int qty : qtys) {
            DynamicObject row = new DynamicObject(order.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            // seq follows the current row count, so rows are numbered 1, 2 and so on. material
            // follows it, as M1, M2.
            row.set("seq", order.getDynamicObjectCollection("entryentity").size() + 1);
            row.set("material", "M" + row.get("seq"));
            row.set("qty", new BigDecimal(qty));
            row.set("price", BigDecimal.TEN);
            // Each row gets a picture path built from the bill and the row, for example
            // /pic/SO-1-1.png. main later counts the references to that path.
            row.set("picture", "/pic/" + billno + "-" + row.get("seq") + ".png");
            order.getDynamicObjectCollection("entryentity").add(row);
        }
        // pushArgs selects the order by getPkValue, so the order is saved before it is returned.
        BusinessDataWriter.save(new DynamicObject[] {order});
        return order;
    }

    /**
     * Each selection names only a bill's primary key, not any of its entry rows.
     */
    public static PushArgs pushArgs(String ruleId, DynamicObject... orders) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(SOURCE);
        args.setTargetEntityNumber(TARGET);
        args.setRuleId(ruleId);
        for (DynamicObject order : orders) {
            args.getSelectedRows().add(new ListSelectedRow(order.getPkValue()));
        }
        return args;
    }

    /** Runs a bill operation's lifecycle hooks on a facade, in the order the host calls them. */
    public static void runOperation(IEntityLifecycleFacade facade, MainEntityType type, IEntityOperateService owner, Map<String, Object> operateMeta,
            OperateOption option, DynamicObject[] bills) {
        // One params map is passed to every hook and keeps growing. Each hook sees what was put in
        // before it: ids, fieldKeys and objs are added only after afterInitialize.
        Map<String, Object> params = new HashMap<>();
        params.put("dataEntityType", type);
        params.put("owner", owner);
        params.put("operateMetaMap", operateMeta);
        params.put("option", option);
        facade.afterInitialize(params);
        // toArray on the stream gives an Object[], which the delete branch casts back to.
        params.put("ids", Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        params.put("fieldKeys", new ArrayList<String>());
        facade.afterPreparePropertys(params);
        params.put("objs", bills);
        facade.beforeCallOperationTransaction(params);
        facade.afterUpdateBillStatus(params);
        facade.beforeExecuteOperate(params);
        // The only data change happens between beforeExecuteOperate and afterExecuteOperate: a
        // Delete owner removes the bills by id, and any other owner, null included, saves them.
        if (owner instanceof Delete) {
            BusinessDataWriter.delete(type, (Object[]) params.get("ids"));
        } else {
            BusinessDataWriter.save(bills);
        }
        facade.afterExecuteOperate(params);
        // callOperation, afterCommit and afterRelease run after the write, in that order.
        // afterRelease takes no params.
        facade.callOperation(params);
        facade.afterCommit(params);
        facade.afterRelease();
    }

    /** An AutoPush rule into the invoice through the given convert rule, submitting the invoices after. */
    public static OpBizRule autoPushRule(String ruleId) {
        OpBizRule autoPush = new OpBizRule();
        autoPush.setKey("autopush1");
        autoPush.setRuleType("AutoPush");
        // The parameter is a JSON string with the target bill, the convert rule, submit as the
        // follow-up operation, and batchPush set to true.
        autoPush.setParameter("{\"targetBill\":\"" + TARGET + "\",\"ruleId\":\"" + ruleId + "\",\"afterOperation\":\"submit\",\"batchPush\":true}");
        return autoPush;
    }

    /** Registers the order's audit operation carrying the business rule; returns its metadata. */
    public static Map<String, Object> registerAudit(OpBizRule bizRule) {
        Map<String, Object> auditMeta = new HashMap<>();
        auditMeta.put("key", "audit");
        auditMeta.put("type", "audit");
        auditMeta.put("name", Collections.singletonMap("zh_CN", "审核"));
        // opbiz is a list that holds the business rule serialized to one JSON string. The operate
        // metadata is registered on the order's number under the key "audit".
        auditMeta.put("opbiz", Arrays.asList(SerializationUtils.toJsonString(bizRule)));
        EntityMetadataCache.registerOperate(SOURCE, auditMeta);
        return auditMeta;
    }

    private static void printBills(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject org = (DynamicObject) bill.get("org");
            // An invoice with no org prints org=null instead of failing.
            System.out.println("  " + bill.get("billno") + " id=" + bill.getPkValue() + " org=" + (org == null ? null : org.get("number"))
                    + " status=" + bill.get("billstatus"));
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                System.out.println("    row " + row.get("seq") + ": " + row.get("material") + " qty=" + row.get("qty") + " amount=" + row.get("amount")
                        + " tax=" + row.get("tax") + " picture=" + row.get("picture") + " rule=" + row.get("ruleid"));
                for (DynamicObject link : row.getDynamicObjectCollection("entryentity_lk")) {
                    System.out.println("      link: sbillid=" + link.get("sbillid") + " sid=" + link.get("sid") + " qty_old=" + link.get("qty_old"));
                }
            }
        }
    }

    private static void printReport(ConvertResultManager result) {
        System.out.println("  break messages: " + result.getReporter().getBreakMessages());
        result.getReporter().getRowMessages().forEach((row, messages) -> System.out.println("  source row " + row + ": " + messages));
    }

    private static void printTrackers() {
        // Prints both the entry-level and the bill-level tracker tables in full, so the output
        // before and after the delete can be compared.
        for (String table : new String[] {TrackerEntityType.ENTRY_TRACKER, TrackerEntityType.BILL_TRACKER}) {
            System.out.println("  " + table + ":");
            BusinessDataReader.loadAll(table).forEach(row -> System.out.println("    " + row));
        }
    }

    private static List<DynamicObject> stored(Iterable<Object> ids) {
        List<DynamicObject> bills = new ArrayList<>();
        ids.forEach(id -> bills.addAll(Arrays.asList(BusinessDataReader.load(new Object[] {id}, TARGET_TYPE))));
        // Sorting compares billno as text. For example, "SO-10" comes before "SO-3".
        bills.sort((a, b) -> a.get("billno").toString().compareTo(b.get("billno").toString()));
        return bills;
    }

    public static void main(String[] args) {
        System.out.println("== push: two orders, three rows, the row with qty 0 fails the rule's condition ==");
        // SO-1 has rows with qty 5 and 0, and SO-2 has one row with qty 3. That is three source
        // rows, of which the qty 0 row is filtered out.
        DynamicObject order1 = saveOrder("SO-1", 100, new int[] {5, 0});
        DynamicObject order2 = saveOrder("SO-2", 100, new int[] {3});
        ConvertResultManager pushed = ConvertService.push(pushArgs(RULE, order1, order2));
        printBills(pushed.getTargetBills());
        printReport(pushed);
        System.out.println("  picture references of /pic/SO-1-1.png: " + ServiceFactory.getRefCount("/pic/SO-1-1.png"));

        System.out.println("== write-back tracking: save the pushed invoices through the operation hooks ==");
        // The pushed invoices are saved first. runOperation then runs the Save hooks over them,
        // with empty operate metadata, and saves them again inside.
        DynamicObject[] invoices = pushed.getTargetBills().toArray(new DynamicObject[0]);
        BusinessDataWriter.save(invoices);
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Save(), new HashMap<>(), OperateOption.create(), invoices);
        printTrackers();
        System.out.println("  then delete " + invoices[0].get("billno") + ":");
        // Only the first invoice is deleted, so the second set of tracker rows shows what is left
        // after the delete.
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Delete(), new HashMap<>(), OperateOption.create(), new DynamicObject[] {invoices[0]});
        printTrackers();

        System.out.println("== push and save: three orders of two rows, two entry rows per batch ==");
        PushArgs bigArgs = pushArgs(RULE, saveOrder("SO-3", 100, new int[] {1, 2}), saveOrder("SO-4", 100, new int[] {3, 4}),
                saveOrder("SO-5", 100, new int[] {5, 6}));
        // The job task id is the key that JobFormProgressUtil.getProgress reads further down.
        bigArgs.setJobTaskId("job-1");
        // ConvertContext copies custom params into the option's variables, so this batch size of 2
        // reaches the batched push. Three orders with two rows each make six entry rows.
        bigArgs.getCustomParams().put("key_cus_botp_oneBatch_count", "2");
        ConvertResultManager saved = ConvertService.pushAndSave(bigArgs);
        // pushAndSave returns only the ids of the saved invoices, so they are loaded back and
        // sorted by billno.
        printBills(stored(saved.getTargetBillIds()));
        System.out.println("  progress: " + JobFormProgressUtil.getProgress("job-1"));
        System.out.println("  failed: " + saved.getReporter().getRowMessages());

        System.out.println("== GetRelationOrg: the invoice org is the org that the order's org entrusts ==");
        // Org 100 has one relation, to 300. Org 200 has two, to itself and to 300. Orgs 200 and
        // 300 are then given function "02".
        OrgUnitServiceHelper.addRelation("01", 100L, "02", 300L);
        OrgUnitServiceHelper.addRelation("01", 200L, "02", 200L);
        OrgUnitServiceHelper.addRelation("01", 200L, "02", 300L);
        OrgServiceHelper.addOrgFunc(200L, "02");
        OrgServiceHelper.addOrgFunc(300L, "02");
        // This rule is the default rule with the org mapped through GetRelationOrg on the order's
        // org. SO-6 is in org 100 and SO-7 is in org 200.
        ConvertRuleCache.register(rule("ex_relation_org", "GetRelationOrg(org, '0', '01', '02')"));
        printBills(ConvertService.push(pushArgs("ex_relation_org", saveOrder("SO-6", 100, new int[] {1}), saveOrder("SO-7", 200, new int[] {2})))
                .getTargetBills());

        System.out.println("== main-org permission and MulBasedataInclude: user 7 may create invoices in ORG100 only ==");
        PermissionServiceHelper.setBindingAddNewPermission(TARGET, true);
        // User 7 is granted on the invoice for org 100 only.
        PermissionServiceHelper.grant(7L, TARGET, "47156aff000000ac", Arrays.asList(100L));
        ConvertRuleElement tagRule = rule("ex_tag_rule", "org");
        // This filter replaces the rule's "qty > 0" filter.
        tagRule.getFilterPolicy().setExpression("MulBasedataInclude(tags, 'T1')");
        ConvertRuleCache.register(tagRule);
        // SO-8 (org 100, tags T2 and T1) passes the filter. SO-9 (org 200, tag T1) passes the
        // filter but is outside the granted org. SO-10 (org 100, tag T2) fails the filter.
        ConvertResultManager permitted = ConvertService.push(pushArgs("ex_tag_rule", saveOrder("SO-8", 100, new int[] {1}, 2L, 1L),
                saveOrder("SO-9", 200, new int[] {2}, 1L), saveOrder("SO-10", 100, new int[] {3}, 2L)));
        printBills(permitted.getTargetBills());
        printReport(permitted);
        // The permission check is switched off again so that the auto push section is not limited
        // to org 100.
        PermissionServiceHelper.setBindingAddNewPermission(TARGET, false);

        System.out.println("== auto push: audit of two orders carries an AutoPush rule, async auto-push is on ==");
        OpBizRule autoPush = autoPushRule(RULE);
        Map<String, Object> auditMeta = registerAudit(autoPush);
        // Sets autopushasync in the order's cached bill parameters, which the auto push section
        // relies on.
        SystemParamServiceHelper.loadBillParameterObjectFromCache(SOURCE).put("autopushasync", true);
        // The invoice count is taken before the audit, so subList prints only the invoices created
        // after it.
        int before = BusinessDataReader.loadAll(TARGET).size();
        DynamicObject[] audited = {saveOrder("SO-11", 100, new int[] {7}), saveOrder("SO-12", 100, new int[] {8})};
        // The owner is null, so runOperation takes the save branch. The audit metadata carries the
        // AutoPush rule.
        runOperation(new OperateAutoPushFacade(), SOURCE_TYPE, null, auditMeta, OperateOption.create(), audited);
        printBills(BusinessDataReader.loadAll(TARGET).subList(before, BusinessDataReader.loadAll(TARGET).size()));
        System.out.println("  and AutoPushOpAsync called directly:");
        // The same rule, metadata and option are set on AutoPushOpAsync directly. The bills are
        // passed both through setDataEntities and as the argument of excuteAutoPush.
        AutoPushOpAsync direct = new AutoPushOpAsync();
        direct.setBillEntityType(SOURCE_TYPE);
        direct.setOperateMeta(auditMeta);
        direct.setOption(OperateOption.create());
        direct.setBizRule(autoPush);
        DynamicObject[] more = {saveOrder("SO-13", 100, new int[] {9})};
        direct.setDataEntities(more);
        // Only the errors are printed, one line per info with its level and message.
        direct.excuteAutoPush(more).getAllErrorInfo().forEach(info -> System.out.println("  " + info.getLevel() + ": " + info.getMessage()));
    }
}
