// Stand-in for the host platform: a filter on a property path, evaluated on stored records.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** The filters joined to this one, each with "and" or "or", folded left to right. */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record matches; a path through an entry matches when any row does. */
    public boolean test(DynamicObject obj) {
        boolean result = Store.values(obj, property).stream().anyMatch(this::matches);
        for (Object[] join : joined) {
            boolean next = ((QFilter) join[1]).test(obj);
            result = "and".equals(join[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object found) {
        if (cp.endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            boolean in = values.stream().anyMatch(v -> Integer.valueOf(0).equals(Store.compare(found, v)));
            return "in".equals(cp) == in;
        }
        Integer c = Store.compare(found, value);
        // Only these comparisons and the in forms are handled here; any other operator, such as
        // like, throws, though the platform's QFilter supports like.
        switch (cp) {
            case "=": return c != null && c == 0;
            case "<>": return c == null || c != 0;
            case ">": return c != null && c > 0;
            case ">=": return c != null && c >= 0;
            case "<": return c != null && c < 0;
            case "<=": return c != null && c <= 0;
            default: throw new IllegalArgumentException("unknown operator " + cp);
        }
    }
}
