/*
 * The key that matches source rows to the selected row they came from.
 */
package kd.bos.service.botp.convert.sort;

import java.util.Objects;

public class SourceRowSortKey {
    private final Object value;

    public SourceRowSortKey(Object value) {
        this.value = value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceRowSortKey && Objects.equals(value, ((SourceRowSortKey) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
