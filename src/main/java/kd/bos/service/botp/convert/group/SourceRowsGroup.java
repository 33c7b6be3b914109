/*
 * A tree of source rows: the root (no key) holds bill groups, which each become one target bill;
 * a bill group holds entry groups, which each become one row of the target link entity. Every
 * group lists the ids of all rows under it, each row once; the loaded rows are handed in later by
 * id. splitSubList cuts a bill into slices of entry groups for batches.
 */
package kd.bos.service.botp.convert.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class SourceRowsGroup {
    private final SourceRowsGroupKey groupKey;
    private final List<SourceRowsGroup> childGroupList = new ArrayList<>();
    private final Map<SourceRowsGroupKey, SourceRowsGroup> childGroupMap = new HashMap<>();
    private final Set<SourceRowId> sourceRowIds = new LinkedHashSet<>();
    private final List<DynamicObject> sourceRows = new ArrayList<>();
    private Object targetBillId;
    private int startEntrySeq = 1;

    public SourceRowsGroup(SourceRowsGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    public SourceRowsGroupKey getGroupKey() {
        return groupKey;
    }

    public List<SourceRowsGroup> getChildGroupList() {
        return childGroupList;
    }

    public Map<SourceRowsGroupKey, SourceRowsGroup> getChildGroupMap() {
        return childGroupMap;
    }

    public Set<SourceRowId> getSourceRowIds() {
        return sourceRowIds;
    }

    public Object getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Object targetBillId) {
        this.targetBillId = targetBillId;
    }

    public int getStartEntrySeq() {
        return startEntrySeq;
    }

    public void setStartEntrySeq(int startEntrySeq) {
        this.startEntrySeq = startEntrySeq;
    }

    /** Places the row id under the child groups of its keys, one level per key. */
    public void addSourceRow(SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys) {
        addSourceRow(sourceRowId, groupKeys, 0, null);
    }

    /** Places a loaded row, with its id, under the child groups of its keys. */
    public void addSourceRow(SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys, DynamicObject row) {
        addSourceRow(sourceRowId, groupKeys, 0, row);
    }

    private void addSourceRow(SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys, int level, DynamicObject row) {
        // A row comes again for each value of a multi-select field; it is placed once.
        if (!sourceRowIds.add(sourceRowId)) {
            return;
        }
        if (level == groupKeys.size() && row != null) {
            sourceRows.add(row);
        }
        if (level < groupKeys.size()) {
            SourceRowsGroup child = childGroupMap.get(groupKeys.get(level));
            if (child == null) {
                child = new SourceRowsGroup(groupKeys.get(level));
                childGroupMap.put(child.groupKey, child);
                childGroupList.add(child);
            }
            child.addSourceRow(sourceRowId, groupKeys, level + 1, row);
        }
    }

    /** A bill: its entry groups; the root of a batch: the entry rows of all its bills (a bill without entry groups counts one). */
    public int getEntryRowCount() {
        if (groupKey != null) {
            return childGroupList.size();
        }
        int count = 0;
        for (SourceRowsGroup bill : childGroupList) {
            count += Math.max(1, bill.getEntryRowCount());
        }
        return count;
    }

    /** A copy of this bill with up to maxEntryRowCount entry groups from the start sequence on, or null when none are left. */
    public SourceRowsGroup splitSubList(int maxEntryRowCount) {
        int from = startEntrySeq - 1;
        if (from >= childGroupList.size()) {
            return null;
        }
        int to = Math.min(childGroupList.size(), from + Math.max(1, maxEntryRowCount));
        SourceRowsGroup slice = new SourceRowsGroup(groupKey);
        slice.targetBillId = targetBillId;
        for (SourceRowsGroup child : childGroupList.subList(from, to)) {
            slice.childGroupList.add(child);
            slice.childGroupMap.put(child.groupKey, child);
            slice.sourceRowIds.addAll(child.sourceRowIds);
        }
        startEntrySeq = to + 1;
        return slice;
    }

    /** Hands the loaded rows to the groups that hold their ids. */
    public void fillSourceRow(Map<SourceRowId, DynamicObject> rows) {
        if (!childGroupList.isEmpty()) {
            childGroupList.forEach(child -> child.fillSourceRow(rows));
            return;
        }
        sourceRows.clear();
        for (SourceRowId sourceRowId : sourceRowIds) {
            if (rows.containsKey(sourceRowId)) {
                sourceRows.add(rows.get(sourceRowId));
            }
        }
    }

    /** The loaded rows under this group. */
    public List<DynamicObject> getSourceRows() {
        if (childGroupList.isEmpty()) {
            return sourceRows;
        }
        List<DynamicObject> rows = new ArrayList<>();
        childGroupList.forEach(child -> rows.addAll(child.getSourceRows()));
        return rows;
    }

    public void clearMemory() {
        childGroupList.forEach(SourceRowsGroup::clearMemory);
        childGroupList.clear();
        childGroupMap.clear();
        sourceRowIds.clear();
        sourceRows.clear();
    }
}
