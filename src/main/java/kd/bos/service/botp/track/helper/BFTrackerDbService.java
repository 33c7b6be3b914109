/*
 * Reads and writes the tracker tables of the platform store. What one run saves or deletes is
 * remembered, so rollback can undo it.
 */
package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.TrackerEntityType;

public class BFTrackerDbService {
    private static final Log log = LogFactory.getLog(BFTrackerDbService.class);
    /**
     * Rows saved and deleted since the last rollback, of every tracker type; rollback reads both
     * lists.
     */
    private final List<DynamicObject> saved = new ArrayList<>();
    private final List<DynamicObject> deleted = new ArrayList<>();

    /** The tracker rows whose field holds one of the values. */
    public DynamicObjectCollection query(TrackerEntityType type, String field, Collection<?> values) {
        ORM orm = ORM.create();
        // Works in two steps: the filtered query fetches only ids, and the DataSet closes
        // afterwards. BusinessDataReader then loads the full rows, so the rows are whole when they
        // are deleted and later restored by rollback.
        try (DataSet ds = orm.queryDataSet(getClass().getName(), type.getName(), "id", new QFilter[] {new QFilter(field, "in", values)})) {
            List<Object> ids = new ArrayList<>();
            orm.toPlainDynamicObjectCollection(ds).forEach(row -> ids.add(row.get("id")));
            DynamicObjectCollection rows = new DynamicObjectCollection(type);
            rows.addAll(Arrays.asList(BusinessDataReader.load(ids.toArray(), type)));
            return rows;
        }
    }

    /**
     * Synchronized with delete and rollback because saves can also come from a pool thread through
     * SaveTrackerRunnable while these lists are shared.
     */
    synchronized void save(TrackerEntityType type, List<DynamicObject> rows) {
        BusinessDataWriter.save(rows.toArray(new DynamicObject[0]));
        // Rows are recorded only after the write returns, so rows of a save that throws are not
        // deleted by rollback.
        saved.addAll(rows);
    }

    synchronized void delete(TrackerEntityType type, List<DynamicObject> rows) {
        BusinessDataWriter.delete(type, rows.stream().map(DynamicObject::getPkValue).toArray());
        deleted.addAll(rows);
    }

    void deleteEntryTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult) {
        TrackerEntityType type = trackerContext.getTrackerTypes().getEntryTrackerType();
        // Loads and removes every entry tracker whose tbillid is one of this result's target bill
        // ids.
        DynamicObjectCollection rows = query(type, "tbillid", trackerResult.getTargetBillIds());
        if (trackerContext.isBotpLinkLog()) {
            // Each removed row's text is logged at info before the delete.
            rows.forEach(row -> log.info("remove link: " + row));
        }
        delete(type, rows);
    }

    void saveBillTrackers(BFTrackerContext trackerContext, List<DynamicObject> newBillTrackers, List<Long> delBillTrackerIds) {
        TrackerEntityType type = trackerContext.getTrackerTypes().getBillTrackerType();
        // Deletion runs before the save, and the rows are loaded by id first so rollback has whole
        // rows to restore.
        delete(type, query(type, "id", delBillTrackerIds));
        save(type, newBillTrackers);
    }

    /**
     * This method is static and records nothing, so rollback never undoes this save of the source
     * heads.
     */
    static void saveSourceBill(DynamicObject[] headObjs) {
        BusinessDataWriter.save(headObjs);
    }

    void saveWriteBackLogs(BFTrackerContext trackerContext, List<BOTPLog> logs) {
        TrackerEntityType type = trackerContext.getTrackerTypes().getWriteBackLogType();
        List<DynamicObject> rows = new ArrayList<>();
        for (BOTPLog botpLog : logs) {
            // The new id is set back on the log. A second save of the same log, as in
            // updateWBLogFinishStatus, then writes the same row instead of adding one.
            if (botpLog.getId() == null) {
                botpLog.setId(DBServiceHelper.genLongIds(type.getAlias(), 1)[0]);
            }
            DynamicObject row = new DynamicObject(type);
            row.set("id", botpLog.getId());
            row.set("sentity", botpLog.getSourceEntityNumber());
            row.set("sbillid", botpLog.getSourceBillId());
            row.set("sid", botpLog.getSourceRowId());
            row.set("tbillid", botpLog.getTargetBillId());
            row.set("optype", botpLog.getOpType());
            row.set("finished", botpLog.isFinished());
            rows.add(row);
        }
        save(type, rows);
    }

    /** Deletes the tracker rows this run saved and restores the ones it deleted. */
    public synchronized void rollback() {
        // Saved rows are deleted one at a time, then all deleted rows are saved back in one call.
        // Clearing both lists makes a second rollback do nothing.
        for (DynamicObject row : saved) {
            BusinessDataWriter.delete(row.getDynamicObjectType(), new Object[] {row.getPkValue()});
        }
        BusinessDataWriter.save(deleted.toArray(new DynamicObject[0]));
        saved.clear();
        deleted.clear();
    }
}
