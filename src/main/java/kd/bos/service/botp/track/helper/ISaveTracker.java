/*
 * Saves the result of a tracking run in the phases of the operation's transaction.
 */
package kd.bos.service.botp.track.helper;

import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;

public interface ISaveTracker {
    void saveBeforeTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    void saveBeginTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    void saveTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    void saveAfterTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    void saveFinally(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    /**
     * Always returns SaveTrackerAnsy.
     */
    static ISaveTracker newInstance() {
        return new SaveTrackerAnsy();
    }

    static void deleteEntryTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        dbService.deleteEntryTrackers(trackerContext, trackerResult);
    }

    /**
     * Saves the result's new entry trackers as given and records them in dbService for rollback.
     */
    static void saveEntryTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        dbService.save(trackerContext.getTrackerTypes().getEntryTrackerType(), trackerResult.getNewEntryTrackers());
    }

    /**
     * Deletes the bill trackers listed in the result's delBillTrackerIds, then saves its new ones.
     */
    static void saveBillTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        dbService.saveBillTrackers(trackerContext, trackerResult.getNewBillTrackers(), trackerResult.getDelBillTrackerIds());
    }

    /**
     * trackerContext is not read; the heads are saved directly and are not recorded for rollback.
     */
    static void saveSourceBill(BFTrackerContext trackerContext, SourceBillInfo sourceBillInfo) {
        BFTrackerDbService.saveSourceBill(sourceBillInfo.getHeadObjs());
    }

    /**
     * Goes through the context's db service rather than one passed in, so these logs join that
     * service's rollback lists.
     */
    static void saveWriteBackLogs(BFTrackerContext trackerContext, SourceBillInfo sourceBillInfo) {
        trackerContext.getDbService().saveWriteBackLogs(trackerContext, sourceBillInfo.getWbLogs());
    }

    static void updateWBLogFinishStatus(BFTrackerContext trackerContext, SourceBillInfo sourceBillInfo) {
        // Marks every log finished and saves the logs again. Ids given by an earlier
        // saveWriteBackLogs make this rewrite the same rows; logs still without an id get new ones
        // here.
        sourceBillInfo.getWbLogs().forEach(log -> log.setFinished(true));
        trackerContext.getDbService().saveWriteBackLogs(trackerContext, sourceBillInfo.getWbLogs());
    }
}
