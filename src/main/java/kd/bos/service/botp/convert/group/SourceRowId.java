/*
 * Identifies one source row: its bill id and the id of its row in the source link entity (the
 * bill id again when the bill head is linked).
 */
package kd.bos.service.botp.convert.group;

import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

public class SourceRowId {
    private final Object billId;
    private final Object rowId;

    public SourceRowId(Object billId, Object rowId) {
        this.billId = key(billId);
        this.rowId = key(rowId);
    }

    static Object key(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    /** The id of a loaded or queried source row, read by the aliases of the link entity map. */
    public static SourceRowId create(LinkEntityMap linkEntityMap, Row row) {
        return new SourceRowId(row.get(linkEntityMap.getSrcFldAlias().get("id")),
                row.get(linkEntityMap.getSrcFldAlias().get(linkEntityMap.getSourceRowIdKey())));
    }

    public Object getBillId() {
        return billId;
    }

    public Object getRowId() {
        return rowId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceRowId && Objects.equals(billId, ((SourceRowId) obj).billId) && Objects.equals(rowId, ((SourceRowId) obj).rowId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(billId, rowId);
    }

    @Override
    public String toString() {
        return billId + "/" + rowId;
    }
}
