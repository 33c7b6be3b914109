// Stand-in for the platform: a query condition (field, compare, value).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds the field this filter reads. */
    public void collectFields(Set<String> fields) {
        fields.add(property);
    }

    /** Evaluates the filter on a row whose values are read by field. */
    public boolean test(Function<String, Object> row) {
        return compare(row.apply(property));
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
            // Only =, != or <>, in and not in work in this stub; other compare types the
            // platform's QFilter accepts, such as > or like, throw here.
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
        return property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
}
