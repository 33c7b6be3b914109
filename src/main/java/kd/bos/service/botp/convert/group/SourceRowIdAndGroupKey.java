/*
 * A source row id with its group key at each level.
 */
package kd.bos.service.botp.convert.group;

import java.util.List;

public class SourceRowIdAndGroupKey {
    private final SourceRowId sourceRowId;
    private final List<SourceRowsGroupKey> groupKeys;

    public SourceRowIdAndGroupKey(SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys) {
        this.sourceRowId = sourceRowId;
        this.groupKeys = groupKeys;
    }

    public SourceRowId getSourceRowId() {
        return sourceRowId;
    }

    public List<SourceRowsGroupKey> getGroupKeys() {
        return groupKeys;
    }
}
