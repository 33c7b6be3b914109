/*
 * Saves BOTP tracker data across the phases of a transaction, deciding for each group of tables
 * whether the write can share the current transaction or must go to another database. At the start
 * of the transaction it records whether link logging is on and deletes entry trackers. Inside the
 * transaction it saves entry trackers, then bill trackers when they route with the entry tracker
 * table, then the write-back of each source bill on the same database. After the transaction, bill
 * trackers and source bills on other databases are saved through SaveTrackerRunnable, either on a
 * fixed thread pool or on the calling thread, chosen by a JVM system property read once at class
 * load.
 */
package kd.bos.service.botp.track.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class SaveTrackerAnsy implements ISaveTracker {

    /**
     * Fixed at class load, default false; threadPool is only created when this is true and is
     * otherwise null, and every use of the pool is guarded by this same flag.
     */
    private static Boolean isSaveTrackerAnsy = Boolean.valueOf(System.getProperty("botp_save_tracker_ansy_model", String.valueOf(false)));

    /**
     * Pool size, default 16, used only when the async mode is on.
     */
    private static Integer trackerPoolNum = Integer.parseInt(System.getProperty("botp_save_tracker_pool_num", "16"));

    private static ThreadPool threadPool = isSaveTrackerAnsy ? ThreadPools.newFixedThreadPool("SaveTrackerAnsy", trackerPoolNum.intValue())
            : null;

    private boolean equalsDatabase(String dbRouteKey1, String dbRouteKey2) {

        return StringUtils.equalsIgnoreCase(dbRouteKey1, dbRouteKey2);
    }

    /**
     * When the target bill's parameters enable database sharing, equal route keys are not enough:
     * if either table is sharded, the two are treated as different databases. Without that
     * parameter, only the route keys are compared, ignoring case.
     */
    private boolean equalsDatabase(String dbRouteKey1, String table1, String dbRouteKey2, String table2, BFTrackerContext trackerContext) {
        Map<String, Object> billParam = SystemParamServiceHelper.loadBillParameterObjectFromCache(trackerContext.getTargetMainType().getName());
        // A missing key counts as disabled.
        boolean isDatabaseSharedEnable = (Boolean) billParam.getOrDefault("database_shared_enable", false);
        if (isDatabaseSharedEnable) {
            return StringUtils.equalsIgnoreCase(dbRouteKey1, dbRouteKey2)
                    && !(DB.isDatabaseSharded(table1) || DB.isDatabaseSharded(table2));
        }
        return equalsDatabase(dbRouteKey1, dbRouteKey2);
    }

    @Override
    public void saveBeforeTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {

    }

    @Override
    public void saveBeginTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        // The link-log flag is stored in the context before the delete, so the delete and later
        // steps see it.
        trackerContext.setBotpLinkLog(trackerResult.saveBotpLinkLog.isBotpLinkLogOpen());
        ISaveTracker.deleteEntryTrackers(trackerContext, trackerResult, dbService);
    }

    @Override
    public void saveTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {

        String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
        String table = trackerContext.getTrackerTypes().getEntryTrackerType().getAlias();
        // Entry trackers are always saved in the transaction, and their route key is the reference
        // that every other group is compared against.
        ISaveTracker.saveEntryTrackers(trackerContext, trackerResult, dbService);

        String dbRouteBillTracker = trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey();
        String billTrackerTable = trackerContext.getTrackerTypes().getBillTrackerType().getAlias();
        // Bill trackers join this transaction only when they share the entry trackers' database;
        // otherwise saveAfterTrans writes them.
        if (equalsDatabase(dbRouteKey, table, dbRouteBillTracker, billTrackerTable, trackerContext)) {
            ISaveTracker.saveBillTrackers(trackerContext, trackerResult, dbService);
        }

        String targetMainTable = trackerContext.getTargetMainType().getAlias();
        // Only the first SourceBillInfo seen for each source main type name has its write-back
        // logs replaced with that type's to-source logs; later infos with the same name keep their
        // current logs.
        Set<String> srcEntityNumbers = new HashSet<>(trackerResult.getSrcBillInfos().size());
        for (SourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
            if (!srcEntityNumbers.contains(sourceBillInfo.getMainType().getName())) {
                srcEntityNumbers.add(sourceBillInfo.getMainType().getName());
                List<BOTPLog> toSourceLogs = trackerResult.getTrackerLog()
                        .getToSourceLogs(sourceBillInfo.getMainType().getName());
                // Clearing before adding replaces the logs rather than appending to them.
                sourceBillInfo.getWbLogs().clear();
                sourceBillInfo.getWbLogs().addAll(toSourceLogs);
            }
            BillEntityType srcMainType = sourceBillInfo.getSubMainType();
            String srcMainTable = srcMainType.getAlias();
            // 上下游在同一库时在当前事务内保存
            if (equalsDatabase(dbRouteKey, targetMainTable, srcMainType.getDBRouteKey(), srcMainTable, trackerContext)) {
                ISaveTracker.saveSourceBill(trackerContext, sourceBillInfo);
                ISaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
                ISaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
            } else if (saveInTransDiffDB()) {
                saveSourceBillDiffDB(trackerContext, trackerResult, sourceBillInfo, dbService);
            }
        }
    }

    @Override
    public void saveAfterTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {

        String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
        String table = trackerContext.getTrackerTypes().getEntryTrackerType().getAlias();

        String dbRouteBillTracker = trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey();
        String billTrackerTable = trackerContext.getTrackerTypes().getBillTrackerType().getAlias();
        // Mirrors the test in saveTrans, so exactly one of the two phases writes the bill
        // trackers.
        if (!equalsDatabase(dbRouteKey, table, dbRouteBillTracker, billTrackerTable, trackerContext)) {
            saveBillTrackerDiffDB(trackerContext, trackerResult, dbService);
        }
        String targetMainTable = trackerContext.getTargetMainType().getAlias();

        for (SourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
            BillEntityType srcMainType = sourceBillInfo.getSubMainType();
            String srcMainTable = srcMainType.getAlias();

            // Uses the same condition as saveTrans; the inner test stops a second save when
            // saveInTransDiffDB already caused one inside the transaction.
            if (!equalsDatabase(dbRouteKey, targetMainTable, srcMainType.getDBRouteKey(), srcMainTable, trackerContext)) {
                if (!saveInTransDiffDB()) {
                    saveSourceBillDiffDB(trackerContext, trackerResult, sourceBillInfo, dbService);
                }
            }
        }
    }

    @Override
    public void saveFinally(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {

    }

    protected boolean saveInTransDiffDB() {
        return false;
    }

    protected void saveBillTrackerDiffDB(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {

        // With no new and no deleted bill trackers there is nothing to write, and no task is
        // built.
        if (!trackerResult.getNewBillTrackers().isEmpty() || !trackerResult.getDelBillTrackerIds().isEmpty()) {
            SaveTrackerRunnable task = new SaveTrackerRunnable();
            task.saveBillTracker(RequestContext.get(), trackerContext, trackerResult.getNewBillTrackers(),
                    trackerResult.getDelBillTrackerIds(), trackerResult, dbService, RequestContext.get().getTraceId());
            SaveTrackerAnsyResult saveResult = null;
            try {
                // Even in async mode the caller blocks on get(), so it still waits for the save to
                // finish.
                if (isSaveTrackerAnsy) {
                    Future<SaveTrackerAnsyResult> ansyResult = threadPool.submit(task);
                    saveResult = ansyResult.get();
                } else {
                    saveResult = task.call();
                }
            } catch (Exception e) {
                saveResult = new SaveTrackerAnsyResult();
                saveResult.setException(e);

            }
            // A business exception is rethrown with its message only; any other exception is
            // wrapped in KDException with its cause kept. Either way, a failed bill tracker save
            // fails the caller.
            if (saveResult.getException() instanceof KDBizException) {
                throw new KDBizException(saveResult.getException().getMessage());
            } else if (saveResult.getException() != null) {
                throw new KDException(saveResult.getException(), new ErrorCode("saveBillTrackerDiffDB", "%s"),
                        saveResult.getException().getMessage());
            }
        }
    }

    protected void saveSourceBillDiffDB(BFTrackerContext trackerContext, BFTrackerResult trackerResult,
                                        SourceBillInfo sourceBillInfo, BFTrackerDbService dbService) {
        sourceBillInfo.setSaveByNewThread(true);
        SaveTrackerRunnable task = new SaveTrackerRunnable();
        task.setSourceBillInfo(sourceBillInfo);

        // Entry rows are deserialized before getEntryRowObjs is read below.
        sourceBillInfo.deserEntryRows();

        DynamicObject[] srcBillObjs = sourceBillInfo.getHeadObjs();

        // Each entry type's row map becomes an array without its Long keys, in the map's value
        // order.
        Map<EntityType, DynamicObject[]> srcEntryRows = new HashMap<>(sourceBillInfo.getEntryRowObjs().size());
        for (Map.Entry<EntityType, Map<Long, DynamicObject>> entry : sourceBillInfo.getEntryRowObjs().entrySet()) {
            srcEntryRows.put(entry.getKey(), entry.getValue().values().toArray(new DynamicObject[0]));
        }

        task.saveSrcBill(RequestContext.get(), trackerContext, sourceBillInfo.getSubMainType(), srcBillObjs,
                srcEntryRows, sourceBillInfo.getBillCloseItems());

        // Unlike the bill tracker save, async mode here does not wait: execute returns at once,
        // and no result or exception reaches the caller. In sync mode run executes on the calling
        // thread.
        if (isSaveTrackerAnsy) {
            threadPool.execute(task);
        } else {
            task.run();
        }
    }
}
