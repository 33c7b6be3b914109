/*
 * What a tracking run works out: the target bills it covers, the entry trackers to save, the bill
 * trackers to add and remove, the source bills reached and the write-back logs.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;

public class BFTrackerResult {
    public SaveBotpLinkLog saveBotpLinkLog = new SaveBotpLinkLog();
    private final List<Object> targetBillIds = new ArrayList<>();
    private final List<DynamicObject> newEntryTrackers = new ArrayList<>();
    private final List<DynamicObject> newBillTrackers = new ArrayList<>();
    private final List<Long> delBillTrackerIds = new ArrayList<>();
    private final Map<String, SourceBillInfo> srcBillInfos = new LinkedHashMap<>();
    private final BFTrackerLog trackerLog = new BFTrackerLog();

    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<DynamicObject> getNewEntryTrackers() {
        return newEntryTrackers;
    }

    public List<DynamicObject> getNewBillTrackers() {
        return newBillTrackers;
    }

    public List<Long> getDelBillTrackerIds() {
        return delBillTrackerIds;
    }

    public Map<String, SourceBillInfo> getSrcBillInfos() {
        return srcBillInfos;
    }

    public BFTrackerLog getTrackerLog() {
        return trackerLog;
    }
}
