/*
 * What tracking knows of the operation: the target bill type, the operation type, the target's
 * link entries (link set), the tracker tables and the store that writes them.
 */
package kd.bos.service.botp.track;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.service.botp.track.helper.BFTrackerDbService;

public class BFTrackerContext {
    private final BillEntityType targetMainType;
    private final BFTrackerOpType opType;
    private final LinkSetElement linkSet = new LinkSetElement();
    private final BFTrackerTypes trackerTypes;
    private final BFTrackerDbService dbService;
    private boolean botpLinkLog;

    public BFTrackerContext(BillEntityType targetMainType, BFTrackerOpType opType, BFTrackerDbService dbService) {
        this.targetMainType = targetMainType;
        this.opType = opType;
        this.dbService = dbService;
        this.trackerTypes = new BFTrackerTypes(targetMainType.getDBRouteKey());
        for (EntityType entity : targetMainType.getAllEntities().values()) {
            for (IDataEntityProperty prop : entity.getProperties()) {
                if (prop instanceof LinkEntryProp) {
                    linkSet.getItems().add(new LinkSetItemElement(entity.getName(), prop.getName()));
                }
            }
        }
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    /** The target type as the operation loaded it; the link entries are part of it. */
    public BillEntityType getTargetSubMainType() {
        return targetMainType;
    }

    public BFTrackerOpType getOpType() {
        return opType;
    }

    public LinkSetElement getLinkSet() {
        return linkSet;
    }

    public BFTrackerTypes getTrackerTypes() {
        return trackerTypes;
    }

    /** The store of the tracker tables for this run; it remembers what it writes, for rollback. */
    public BFTrackerDbService getDbService() {
        return dbService;
    }

    public boolean isBotpLinkLog() {
        return botpLinkLog;
    }

    public void setBotpLinkLog(boolean botpLinkLog) {
        this.botpLinkLog = botpLinkLog;
    }
}
