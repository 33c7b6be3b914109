/*
 * Orders source rows by their row id (the order the rows were created in), then by bill id.
 */
package kd.bos.service.botp.convert.group;

import java.util.Comparator;

public class SourceRowIdAndGroupKeyComparator implements Comparator<SourceRowIdAndGroupKey> {
    @Override
    public int compare(SourceRowIdAndGroupKey o1, SourceRowIdAndGroupKey o2) {
        int result = compareIds(o1.getSourceRowId().getRowId(), o2.getSourceRowId().getRowId());
        return result != 0 ? result : compareIds(o1.getSourceRowId().getBillId(), o2.getSourceRowId().getBillId());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareIds(Object a, Object b) {
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
