/*
 * The grouping field values of a source row at one level; equal values make one group.
 */
package kd.bos.service.botp.convert.group;

import java.util.List;

public class SourceRowsGroupKey {
    private final List<Object> values;

    public SourceRowsGroupKey(List<Object> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceRowsGroupKey && values.equals(((SourceRowsGroupKey) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
