/*
 * Drives OperateBfFacade, the operation hooks that record and remove links between pushed invoices
 * and their source orders, and checks the tracker tables and write-back logs they leave. Invoices
 * come from pushing saved orders through RULE and are stored first so they have ids. Each test
 * then runs a save, delete or invalid through runOperation, or steps through the hooks by hand
 * with saveInTransaction to inspect state before callOperation or afterRollback. Tests change
 * global custom params, the SOURCE_TYPE route key and the bill tracker metadata, and reset puts
 * these back after each test.
 */
package kd.bos.service.botp.facade;

import static kd.bos.service.botp.example.BotpExample.RULE;
import static kd.bos.service.botp.example.BotpExample.SOURCE_TYPE;
import static kd.bos.service.botp.example.BotpExample.TARGET_TYPE;
import static kd.bos.service.botp.example.BotpExample.pushArgs;
import static kd.bos.service.botp.example.BotpExample.runOperation;
import static kd.bos.service.botp.example.BotpExample.saveOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.ConvertService;
import kd.bos.service.botp.track.TrackerEntityType;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.util.botp.CustomParamsUtil;

public class OperateBfFacadeTest {

    @After
    public void reset() {
        // Clears the row limit and its off switch, re-registers the bill tracker type with no
        // route key, and routes orders back to sys; all of these are global, so leftovers would
        // leak into later tests.
        CustomParamsUtil.setCustomParam("KEY_BOTP_WRITEBACK_MAX_COUNT", null);
        CustomParamsUtil.setCustomParam("KEY_BOTP_WRITEBACK_MAX_COUNT_OFF", null);
        EntityMetadataCache.register(new MainEntityType(TrackerEntityType.BILL_TRACKER));
        SOURCE_TYPE.setDBRouteKey("sys");
    }

    /** Pushes orders into invoices and stores the invoices (ids given) before their save operation. */
    private static DynamicObject[] pushedInvoices(DynamicObject... orders) {
        // The pushed invoices are saved so each has a primary key before any operation runs on it.
        DynamicObject[] invoices = ConvertService.push(pushArgs(RULE, orders)).getTargetBills().toArray(new DynamicObject[0]);
        BusinessDataWriter.save(invoices);
        return invoices;
    }

    private static List<Object> trackers(String table, String field, DynamicObject invoice) {
        // Loads every row of the table, keeps those whose tbillid is the invoice's key and returns
        // the requested column in load order; an empty list means the invoice has no rows in that
        // table.
        return BusinessDataReader.loadAll(table).stream().filter(row -> invoice.getPkValue().equals(row.get("tbillid")))
                .map(row -> row.get(field)).collect(Collectors.toList());
    }

    /** Runs a save of the invoices through the hooks up to the end of its transaction. */
    private static OperateBfFacade saveInTransaction(Map<String, Object> params, DynamicObject[] invoices) {
        // These four entries are the inputs the hooks read; the Save owner marks the run as a
        // save.
        params.put("dataEntityType", TARGET_TYPE);
        params.put("owner", new Save());
        params.put("operateMetaMap", new HashMap<>());
        params.put("objs", invoices);
        OperateBfFacade facade = new OperateBfFacade();
        // The hooks run in operation order and stop at afterExecuteOperate, the end of the
        // transaction; the caller then runs callOperation or afterRollback on the same facade and
        // params, so state kept in either is reused.
        facade.afterInitialize(params);
        facade.afterUpdateBillStatus(params);
        facade.beforeExecuteOperate(params);
        facade.afterExecuteOperate(params);
        return facade;
    }

    @Test
    public void savingRecordsTheLinksAndDeletingRemovesThem() {
        DynamicObject order = saveOrder("T-1", 100, new int[] {1, 2});
        DynamicObject[] invoices = pushedInvoices(order);
        // A full save writes one entry tracker per source row, one bill tracker for the order and
        // a finished write-back log per row.
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Save(), new HashMap<>(), OperateOption.create(), invoices);
        // The expected sid values are the order's entry row keys, compared as a list, so their
        // order matters.
        List<Object> sourceRows = order.getDynamicObjectCollection("entryentity").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(sourceRows, trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]));
        assertEquals(Arrays.asList(order.getPkValue()), trackers(TrackerEntityType.BILL_TRACKER, "sbillid", invoices[0]));
        // Two rows were linked, so two finished logs are expected for this invoice.
        assertEquals(2, BusinessDataReader.loadAll(TrackerEntityType.WRITEBACK_LOG).stream()
                .filter(log -> invoices[0].getPkValue().equals(log.get("tbillid")) && Boolean.TRUE.equals(log.get("finished"))).count());

        // Deleting the invoices removes both kinds of tracker rows.
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Delete(), new HashMap<>(), OperateOption.create(), invoices);
        assertEquals(Collections.emptyList(), trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]));
        assertEquals(Collections.emptyList(), trackers(TrackerEntityType.BILL_TRACKER, "sbillid", invoices[0]));
    }

    @Test
    public void invalidKeepsTheLinksOnlyWithKeepLink() {
        DynamicObject[] invoices = pushedInvoices(saveOrder("T-4", 100, new int[] {1}));
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Save(), new HashMap<>(), OperateOption.create(), invoices);
        // The KeepLink flag is passed as the string "true" inside the parameter entry.
        Map<String, Object> keepLink = Collections.singletonMap("parameter", Collections.singletonMap("KeepLink", "true"));
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Invalid(), keepLink, OperateOption.create(), invoices);
        assertEquals(1, trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]).size());
        // Without the flag, the same invalid removes the link row.
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Invalid(), new HashMap<>(), OperateOption.create(), invoices);
        assertEquals(Collections.emptyList(), trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]));
    }

    @Test
    public void tooManyLinkRowsFailTheOperationUnlessTheCheckIsOff() {
        DynamicObject[] invoices = pushedInvoices(saveOrder("T-2", 100, new int[] {1, 2}));
        // A limit of 1 is below this invoice's two link rows, so the save must throw.
        CustomParamsUtil.setCustomParam("KEY_BOTP_WRITEBACK_MAX_COUNT", "1");
        try {
            runOperation(new OperateBfFacade(), TARGET_TYPE, new Save(), new HashMap<>(), OperateOption.create(), invoices);
            fail();
        } catch (KDBizException e) {
            // The message carries the counted rows (2) and the limit (1).
            assertEquals("处理的关联分录行(2)行超过了系统处理能力(1)行，请分批执行。", e.getMessage());
        }
        // With the off switch set, the limit no longer applies and both link rows are written.
        CustomParamsUtil.setCustomParam("KEY_BOTP_WRITEBACK_MAX_COUNT_OFF", "true");
        runOperation(new OperateBfFacade(), TARGET_TYPE, new Save(), new HashMap<>(), OperateOption.create(), invoices);
        assertEquals(2, trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]).size());
    }

    /** The orders live on another database, so their write-back logs are written after the transaction. */
    @Test
    public void aRolledBackSaveLeavesTheTrackersAndWriteBackLogsAsBefore() {
        DynamicObject[] invoices = pushedInvoices(saveOrder("T-5", 100, new int[] {1, 2}));
        // Routing orders to another database is what defers their write-back logs until after the
        // transaction.
        SOURCE_TYPE.setDBRouteKey("other");
        // The log count before the save is the baseline; the save adds one log per linked row.
        int logs = BusinessDataReader.loadAll(TrackerEntityType.WRITEBACK_LOG).size();
        Map<String, Object> params = new HashMap<>();
        OperateBfFacade facade = saveInTransaction(params, invoices);
        // callOperation writes the deferred logs, here 2 for the two rows.
        facade.callOperation(params);
        assertEquals(logs + 2, BusinessDataReader.loadAll(TrackerEntityType.WRITEBACK_LOG).size());
        // afterRollback must take back both the entry trackers written inside the transaction and
        // the logs written after it, returning the count to the baseline.
        facade.afterRollback(params);
        assertEquals(Collections.emptyList(), trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]));
        assertEquals(logs, BusinessDataReader.loadAll(TrackerEntityType.WRITEBACK_LOG).size());
    }

    @Test
    public void billTrackersOnAnotherDatabaseAreSavedAfterTheTransaction() {
        // Registering the bill tracker type under route other moves its rows out of the
        // transaction; reset re-registers it afterwards.
        MainEntityType otherDb = new MainEntityType(TrackerEntityType.BILL_TRACKER);
        otherDb.setDBRouteKey("other");
        EntityMetadataCache.register(otherDb);
        DynamicObject[] invoices = pushedInvoices(saveOrder("T-3", 100, new int[] {1}));
        Map<String, Object> params = new HashMap<>();
        OperateBfFacade facade = saveInTransaction(params, invoices);
        // Inside the transaction the entry tracker is written but the bill tracker is not yet.
        assertEquals(1, trackers(TrackerEntityType.ENTRY_TRACKER, "sid", invoices[0]).size());
        assertTrue(trackers(TrackerEntityType.BILL_TRACKER, "sbillid", invoices[0]).isEmpty());
        // callOperation saves the held bill tracker.
        facade.callOperation(params);
        assertEquals(1, trackers(TrackerEntityType.BILL_TRACKER, "sbillid", invoices[0]).size());
    }
}
