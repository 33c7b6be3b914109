/*
 * The tracker tables of a target bill type, in the target's database unless registered elsewhere.
 */
package kd.bos.service.botp.track;

/**
 * Each of the three tables takes the target's route key unless the platform metadata registers
 * that table's name with a route key of its own, so the three tables can sit in different
 * databases.
 */
public class BFTrackerTypes {
    private final TrackerEntityType entryTrackerType;
    private final TrackerEntityType billTrackerType;
    private final TrackerEntityType writeBackLogType;

    public BFTrackerTypes(String targetRouteKey) {
        entryTrackerType = new TrackerEntityType(TrackerEntityType.ENTRY_TRACKER, targetRouteKey, "ttableid", "tbillid", "tid", "stableid", "sbillid", "sid");
        // Has the entry tracker's fields minus the two row ids tid and sid.
        billTrackerType = new TrackerEntityType(TrackerEntityType.BILL_TRACKER, targetRouteKey, "ttableid", "tbillid", "stableid", "sbillid");
        // The fields after the name become properties after id, in the order given.
        writeBackLogType = new TrackerEntityType(TrackerEntityType.WRITEBACK_LOG, targetRouteKey, "sentity", "sbillid", "sid", "tbillid", "optype", "finished");
    }

    public TrackerEntityType getEntryTrackerType() {
        return entryTrackerType;
    }

    public TrackerEntityType getBillTrackerType() {
        return billTrackerType;
    }

    public TrackerEntityType getWriteBackLogType() {
        return writeBackLogType;
    }
}
