/*
 * The project's write-back tracking engine. execute checks the link-row limit, then works out from
 * the target bills' link entries (or, for a delete, from their stored entry trackers) the entry
 * trackers, the bill trackers to add and remove, one SourceBillInfo per source bill reached and a
 * write-back log per link. The save phases hand this result to the ISaveTracker; rollback undoes
 * the tracker rows written. Cancel (invalid keeping links) and unknown operations track nothing.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.data.BusinessDataReader;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.CheckRowsHandle;
import kd.bos.service.botp.track.helper.ISaveTracker;

/**
 * Calls follow init, preparePropertys, execute, the save phases, rollbackSave if needed, then
 * release; each phase reads the context from init and the result from execute.
 */
public class BFTrackerEngine implements IBFTrackerEngineProxy {
    /**
     * Source table id, source bill id and source row id: loaded with the link entries and copied
     * from each link row onto its entry tracker.
     */
    private static final String[] LINK_FIELDS = {"stableid", "sbillid", "sid"};
    /**
     * One store per engine, shared with the context and the save tracker, so rollbackSave can undo
     * what the save phases wrote.
     */
    private final BFTrackerDbService dbService = new BFTrackerDbService();
    private final ISaveTracker saveTracker = ISaveTracker.newInstance();
    private BFTrackerContext trackerContext;
    private BFTrackerResult trackerResult;

    @Override
    public void init(MainEntityType mainType, BFTrackerOpType opType, Map<String, Object> operateMetaMap, OperateOption option) {
        this.trackerContext = new BFTrackerContext((BillEntityType) mainType, opType, dbService);
    }

    /** Adds the link entry fields to the fields the operation loads. */
    @Override
    public void preparePropertys(Object[] ids, List<String> fieldKeys) {
        if (fieldKeys == null) {
            return;
        }
        for (LinkSetItemElement item : trackerContext.getLinkSet().getItems()) {
            for (String field : LINK_FIELDS) {
                // A link entity key "lk" adds "lk.stableid", "lk.sbillid" and "lk.sid"; keys
                // already present are added again.
                fieldKeys.add(item.getLinkEntityKey() + "." + field);
            }
        }
    }

    @Override
    public void execute(DynamicObject[] objs) {
        // The result is replaced on each call, so an early return leaves an empty result for the
        // save phases rather than an earlier one.
        this.trackerResult = new BFTrackerResult();
        BFTrackerOpType opType = trackerContext.getOpType();
        if (objs == null || opType == BFTrackerOpType.Unknown || opType == BFTrackerOpType.Cancel) {
            return;
        }
        CheckRowsHandle.checkMoreThanRows(trackerContext, objs);
        for (DynamicObject obj : objs) {
            trackerResult.getTargetBillIds().add(obj.getPkValue());
        }
        TrackerEntityType entryType = trackerContext.getTrackerTypes().getEntryTrackerType();
        // For Delete the entry trackers already stored for these target bills are read back
        // instead of being built from the bills.
        List<DynamicObject> links = opType == BFTrackerOpType.Delete ? dbService.query(entryType, "tbillid", trackerResult.getTargetBillIds())
                : buildEntryTrackers(objs, entryType);
        Map<String, DynamicObject> pairs = new HashMap<>();
        for (DynamicObject link : links) {
            // On Delete no entry tracker is added and pairs stays empty, so every stored bill
            // tracker of these bills is listed for deletion; logs and source bills are still
            // gathered.
            if (opType != BFTrackerOpType.Delete) {
                trackerResult.getNewEntryTrackers().add(link);
                // putIfAbsent keeps one link per target bill, source table and source bill: three
                // entry rows of bill 10 linked to bill 5 in table 7 give the single key "10/7/5".
                pairs.putIfAbsent(pairKey(link), link);
            }
            // Index 0 is used as the source entity number and index 1 as the entry key of the
            // source table.
            String[] source = EntityMetadataCache.getTableDefine((Long) link.get("stableid"));
            trackerResult.getTrackerLog().getLogs().add(new BOTPLog(source[0], link.get("sbillid"), link.get("sid"), link.get("tbillid"), opType.name()));
            sourceBillInfo(source, link.get("sbillid")).addEntryRowId(source[1], ((Number) link.get("sid")).longValue());
        }
        TrackerEntityType billType = trackerContext.getTrackerTypes().getBillTrackerType();
        for (DynamicObject existing : dbService.query(billType, "tbillid", trackerResult.getTargetBillIds())) {
            // A stored bill tracker that matches a key is kept and its key is removed from pairs;
            // an unmatched one is listed for deletion, so pairs ends up holding only the new
            // links.
            if (pairs.remove(pairKey(existing)) == null) {
                trackerResult.getDelBillTrackerIds().add((Long) existing.getPkValue());
            }
        }
        for (DynamicObject link : pairs.values()) {
            DynamicObject billTracker = new DynamicObject(billType);
            // Only these four fields are copied; the rest of the new bill tracker keeps its
            // defaults.
            for (String field : new String[] {"ttableid", "tbillid", "stableid", "sbillid"}) {
                billTracker.set(field, link.get(field));
            }
            trackerResult.getNewBillTrackers().add(billTracker);
        }
    }

    private List<DynamicObject> buildEntryTrackers(DynamicObject[] objs, TrackerEntityType entryType) {
        BillEntityType targetType = trackerContext.getTargetMainType();
        List<DynamicObject> trackers = new ArrayList<>();
        for (DynamicObject bill : objs) {
            for (LinkSetItemElement item : trackerContext.getLinkSet().getItems()) {
                List<DynamicObject> rows = new ArrayList<>();
                // A link entry on the header has the bill itself as its one parent row; otherwise
                // each row of the parent entry is scanned.
                if (item.getParentEntityKey().equals(targetType.getName())) {
                    rows.add(bill);
                } else {
                    rows.addAll(bill.getDynamicObjectCollection(item.getParentEntityKey()));
                }
                for (DynamicObject row : rows) {
                    for (DynamicObject linkRow : row.getDynamicObjectCollection(item.getLinkEntityKey())) {
                        DynamicObject tracker = new DynamicObject(entryType);
                        // ttableid is the table of the parent entity and tid the id of the parent
                        // row, which is the bill id for a header link.
                        tracker.set("ttableid", EntityMetadataCache.getTableId(targetType.getName(), item.getParentEntityKey()));
                        tracker.set("tbillid", bill.getPkValue());
                        tracker.set("tid", row.getPkValue());
                        for (String field : LINK_FIELDS) {
                            tracker.set(field, linkRow.get(field));
                        }
                        trackers.add(tracker);
                    }
                }
            }
        }
        return trackers;
    }

    private static String pairKey(DynamicObject tracker) {
        // Values are joined as text, so a Long 5 and an Integer 5 give the same key, and null
        // becomes "null".
        return tracker.get("tbillid") + "/" + tracker.get("stableid") + "/" + tracker.get("sbillid");
    }

    private SourceBillInfo sourceBillInfo(String[] source, Object billId) {
        // Keyed "entityNumber#billId", so each source bill is loaded once per run however many
        // links reach it, in first-reached order.
        return trackerResult.getSrcBillInfos().computeIfAbsent(source[0] + "#" + billId, k -> {
            BillEntityType sourceType = (BillEntityType) EntityMetadataCache.getDataEntityType(source[0]);
            return new SourceBillInfo(sourceType, BusinessDataReader.load(new Object[] {billId}, sourceType));
        });
    }

    @Override
    public void saveBeforeTrans() {
        // The save phases need execute to have run first, since the result is null until then.
        saveTracker.saveBeforeTrans(trackerContext, trackerResult, dbService);
    }

    @Override
    public void saveBeginTrans() {
        saveTracker.saveBeginTrans(trackerContext, trackerResult, dbService);
    }

    @Override
    public void saveTrans() {
        saveTracker.saveTrans(trackerContext, trackerResult, dbService);
    }

    @Override
    public void saveAfterTrans() {
        saveTracker.saveAfterTrans(trackerContext, trackerResult, dbService);
    }

    @Override
    public void saveFinally() {
        saveTracker.saveFinally(trackerContext, trackerResult, dbService);
    }

    @Override
    public void rollbackSave() {
        // Rollback goes only through the store; the save tracker is not called.
        dbService.rollback();
    }

    @Override
    public void release() {
        // After release, init must run again before execute or any save phase.
        this.trackerContext = null;
        this.trackerResult = null;
    }
}
