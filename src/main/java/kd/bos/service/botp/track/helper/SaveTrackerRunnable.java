/*
 * A tracker save on another database, run on the calling thread or on a pool thread with the
 * caller's request context: call saves bill trackers and reports the outcome; run writes back a
 * source bill (the bill, its write-back logs and their finish status).
 */
package kd.bos.service.botp.track.helper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;

/**
 * One instance does one job. saveBillTracker prepares it for call; saveSrcBill together with
 * setSourceBillInfo prepares it for run. The fields of the other job stay null.
 */
class SaveTrackerRunnable implements Callable<SaveTrackerAnsyResult>, Runnable {
    private static final Log log = LogFactory.getLog(SaveTrackerRunnable.class);
    private RequestContext requestContext;
    private BFTrackerContext trackerContext;
    private List<DynamicObject> newBillTrackers;
    private List<Long> delBillTrackerIds;
    private BFTrackerDbService dbService;
    private String traceId;
    private SourceBillInfo sourceBillInfo;
    private DynamicObject[] srcBillObjs;

    /**
     * trackerResult is not kept; call uses only the two bill tracker lists and the service.
     */
    public void saveBillTracker(RequestContext requestContext, BFTrackerContext trackerContext, List<DynamicObject> newBillTrackers,
            List<Long> delBillTrackerIds, BFTrackerResult trackerResult, BFTrackerDbService dbService, String traceId) {
        this.requestContext = requestContext;
        this.trackerContext = trackerContext;
        this.newBillTrackers = newBillTrackers;
        this.delBillTrackerIds = delBillTrackerIds;
        this.dbService = dbService;
        this.traceId = traceId;
    }

    /**
     * run also reads sourceBillInfo, so setSourceBillInfo has to be called before run; otherwise
     * its write-back log steps hit a null.
     */
    public void saveSrcBill(RequestContext requestContext, BFTrackerContext trackerContext, BillEntityType srcMainType, DynamicObject[] srcBillObjs,
            Map<EntityType, DynamicObject[]> srcEntryRows, List<BillCloseItem> billCloseItems) {
        this.requestContext = requestContext;
        this.trackerContext = trackerContext;
        this.srcBillObjs = srcBillObjs;
    }

    public void setSourceBillInfo(SourceBillInfo sourceBillInfo) {
        this.sourceBillInfo = sourceBillInfo;
    }

    @Override
    public SaveTrackerAnsyResult call() {
        // Sets the caller's request context on the current thread before any write, so a pool
        // thread works under the caller's context.
        RequestContext.set(requestContext);
        SaveTrackerAnsyResult result = new SaveTrackerAnsyResult();
        try {
            log.info("save bill trackers on " + trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey() + ", trace " + traceId);
            dbService.saveBillTrackers(trackerContext, newBillTrackers, delBillTrackerIds);
        } catch (Exception e) {
            result.setException(e);
        }
        return result;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        // The order matters: the bill is saved first, then its write-back logs get ids and are
        // saved, then the same logs are saved again as finished. Nothing is caught here, so an
        // exception ends the task.
        BFTrackerDbService.saveSourceBill(srcBillObjs);
        ISaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
        ISaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
    }
}
