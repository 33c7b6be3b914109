/*
 * One source bill that a tracking run reaches: its head, the ids of its linked rows per entity
 * (turned into the rows themselves by deserEntryRows), its write-back logs and close items.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.log.BOTPLog;

public class SourceBillInfo {
    private final BillEntityType mainType;
    private final DynamicObject[] headObjs;
    /**
     * Ids to look up, per entity key, in first-added order; each set keeps a repeated id only
     * once.
     */
    private final Map<String, Set<Long>> entryRowIds = new LinkedHashMap<>();
    /**
     * Stays empty until deserEntryRows fills it: per entity type, the rows found, keyed by id in
     * the order the heads list them.
     */
    private final Map<EntityType, Map<Long, DynamicObject>> entryRowObjs = new LinkedHashMap<>();
    private final List<BOTPLog> wbLogs = new ArrayList<>();
    private final List<BillCloseItem> billCloseItems = new ArrayList<>();
    private boolean saveByNewThread;

    public SourceBillInfo(BillEntityType mainType, DynamicObject[] headObjs) {
        this.mainType = mainType;
        this.headObjs = headObjs;
    }

    public void addEntryRowId(String entityKey, Long rowId) {
        entryRowIds.computeIfAbsent(entityKey, k -> new LinkedHashSet<>()).add(rowId);
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    /**
     * Returns the same type as getMainType.
     */
    public BillEntityType getSubMainType() {
        return mainType;
    }

    public DynamicObject[] getHeadObjs() {
        return headObjs;
    }

    /** Finds the linked rows in the source bill heads by their ids. */
    public void deserEntryRows() {
        ExtendedDataEntitySet rows = new ExtendedDataEntitySet();
        // Indexes the rows of every head by entity key; FindByEntityKey then reads that index.
        rows.Parse(headObjs, mainType);
        entryRowIds.forEach((entityKey, ids) -> {
            Map<Long, DynamicObject> found = entryRowObjs.computeIfAbsent(mainType.getAllEntities().get(entityKey), k -> new LinkedHashMap<>());
            for (ExtendedDataEntity row : rows.FindByEntityKey(entityKey)) {
                // The key must be a Number; widening it to long lets an Integer key match the Long
                // ids. An asked-for id with no row in the heads is left out without error, and a
                // second call adds to the same maps.
                Long id = ((Number) row.getDataEntity().getPkValue()).longValue();
                if (ids.contains(id)) {
                    found.put(id, row.getDataEntity());
                }
            }
        });
    }

    public Map<EntityType, Map<Long, DynamicObject>> getEntryRowObjs() {
        return entryRowObjs;
    }

    public List<BOTPLog> getWbLogs() {
        return wbLogs;
    }

    public List<BillCloseItem> getBillCloseItems() {
        return billCloseItems;
    }

    public void setSaveByNewThread(boolean saveByNewThread) {
        this.saveByNewThread = saveByNewThread;
    }
}
