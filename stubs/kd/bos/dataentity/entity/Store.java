// Stand-in for the host platform: its one in-memory store of saved records, by entity and id.
// A load gives a fresh copy whose basedata values are the current records; a change reaches the
// store only through a save.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Map<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    private Store() {
    }

    /** Empties the store, for a host that starts afresh. */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /** The tables as they are now; stored records are never changed in place. */
    public static synchronized Map<String, TreeMap<Long, DynamicObject>> snapshot() {
        Map<String, TreeMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new TreeMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, TreeMap<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Stores the record, giving it and its rows ids on their first save. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        tables.computeIfAbsent(entity, k -> new TreeMap<>()).put((Long) obj.getPkValue(), copy(obj, true));
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = tables.getOrDefault(entity, new TreeMap<>()).get(((Number) pk).longValue());
        return stored == null ? null : copy(stored, false);
    }

    /** The records of the entity that match every filter, in id order. */
    public static synchronized List<DynamicObject> find(String entity, List<QFilter> filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (Long id : tables.getOrDefault(entity, new TreeMap<>()).keySet()) {
            DynamicObject obj = load(entity, id);
            if (filters.stream().allMatch(f -> f == null || f.test(obj))) {
                found.add(obj);
            }
        }
        return found;
    }

    private static void assignIds(DynamicObject obj) {
        if (((Number) obj.getPkValue()).longValue() == 0) {
            obj.values.put("id", NEXT_ID.getAndIncrement());
        }
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            if (property.rowType != null) {
                obj.getDynamicObjectCollection(property.getName()).forEach(Store::assignIds);
            }
        }
    }

    /** Copies a record; to the store its basedata values become ids, from it the current records. */
    private static DynamicObject copy(DynamicObject obj, boolean toStore) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            Object value = obj.values.get(property.getName());
            if (property.rowType != null) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, toStore)));
                continue;
            }
            if ("basedata".equals(property.kind) && value != null) {
                value = toStore ? ((DynamicObject) value).getPkValue() : load(property.arg, value);
            }
            copy.values.put(property.getName(), value);
        }
        return copy;
    }

    /** The values at a dotted path: an entry gives one a row, an empty basedata field gives 0. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> found = new ArrayList<>();
        walk(obj, path.split("\\."), 0, found);
        return found;
    }

    private static void walk(Object current, String[] path, int i, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> walk(row, path, i, found));
            return;
        }
        if (i == path.length || !(current instanceof DynamicObject)) {
            found.add(current);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if ("id".equalsIgnoreCase(path[i])) {
            walk(obj.getPkValue(), path, i + 1, found);
            return;
        }
        DynamicProperty field = obj.getDynamicObjectType().getProperties().get(path[i]);
        Object next = obj.get(path[i]);
        // an empty basedata field compares as 0
        walk(next == null && "basedata".equals(field.kind) ? Long.valueOf(0) : next, path, i + 1, found);
    }

    /** Compares two values: numbers by value, records by pk; null when they can't be compared. */
    public static Integer compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The order of "field [desc]" terms, nulls first. */
    public static Comparator<DynamicObject> order(String... orderBys) {
        Comparator<DynamicObject> order = (x, y) -> 0;
        for (String orderBy : orderBys) {
            for (String term : orderBy.split(",")) {
                String[] parts = term.trim().split("\\s+");
                Comparator<DynamicObject> next = (x, y) -> {
                    Integer c = compare(x.get(parts[0]), y.get(parts[0]));
                    return c != null ? c : x.get(parts[0]) == null ? -1 : 1;
                };
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
            }
        }
        return order;
    }
}
