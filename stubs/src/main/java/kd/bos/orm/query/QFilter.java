// Stand-in for the platform: a query condition (field, compare, value), joined with and/or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    /** Adds every field this filter (with its nested filters) reads. */
    public void collectFields(Set<String> fields) {
        fields.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectFields(fields);
        }
    }

    /** Evaluates the filter on a row whose values are read by field. */
    public boolean test(Function<String, Object> row) {
        boolean result = compare(row.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return values().stream().anyMatch(v -> same(left, v));
            case "not in":
                return values().stream().noneMatch(v -> same(left, v));
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
