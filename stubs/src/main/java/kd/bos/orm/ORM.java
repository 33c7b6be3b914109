// Stand-in for the platform: queries the in-memory store with a select list and QFilters.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * Select items are "path" or "path as alias"; a path walks fields with dots ("entryentity.qty",
     * "org.number"). A bill gives one row per entry row (and per multi-select item) that the
     * select list or the filters reach, and a referenced object reads as its id.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            select.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
        }
        Set<String> paths = new LinkedHashSet<>(select.values());
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            filter.collectFields(paths);
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        select.keySet().forEach(alias -> rowType.add(new DynamicProperty(alias)));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject bill : BusinessDataReader.loadAll(entityName)) {
            for (Map<String, Object> flat : flatten(bill, "", paths)) {
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && filter.test(flat::get);
                }
                if (pass) {
                    DynamicObject row = new DynamicObject(rowType);
                    select.forEach((alias, path) -> row.set(alias, flat.get(path)));
                    rows.add(row);
                }
            }
        }
        return new RowSet(rows);
    }

    private static List<Map<String, Object>> flatten(DynamicObject obj, String prefix, Collection<String> paths) {
        Map<String, Object> plain = new HashMap<>();
        Map<String, DynamicObjectCollection> collections = new LinkedHashMap<>();
        Map<String, List<String>> nested = new LinkedHashMap<>();
        for (String path : paths) {
            String[] segs = path.split("\\.");
            Object value = obj;
            int i = 0;
            while (i < segs.length && value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(segs[i++]);
                if (value instanceof DynamicObjectCollection && i < segs.length) {
                    String head = String.join(".", Arrays.copyOfRange(segs, 0, i));
                    collections.put(head, (DynamicObjectCollection) value);
                    nested.computeIfAbsent(head, k -> new ArrayList<>()).add(String.join(".", Arrays.copyOfRange(segs, i, segs.length)));
                    break;
                }
            }
            if (!(value instanceof DynamicObjectCollection) || i == segs.length) {
                plain.put(prefix + path, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(plain);
        for (Map.Entry<String, List<String>> entry : nested.entrySet()) {
            List<Map<String, Object>> expanded = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if (collections.get(entry.getKey()).isEmpty()) {
                    expanded.add(row);
                }
                for (DynamicObject item : collections.get(entry.getKey())) {
                    for (Map<String, Object> sub : flatten(item, prefix + entry.getKey() + ".", entry.getValue())) {
                        Map<String, Object> merged = new HashMap<>(row);
                        merged.putAll(sub);
                        expanded.add(merged);
                    }
                }
            }
            rows = expanded;
        }
        return rows;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        // Only a DataSet made by this stub's queryDataSet works here; any other DataSet fails this
        // cast, unlike the platform, which converts any DataSet.
        RowSet rowSet = (RowSet) ds;
        DynamicObjectCollection rows = new DynamicObjectCollection(rowSet.rows.getDynamicObjectType());
        while (ds.hasNext()) {
            rows.add((DynamicObject) ds.next());
        }
        return rows;
    }

    /** Counts the matching rows, up to maxCount. */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Object reserved, int maxCount) {
        return Math.min(((RowSet) queryDataSet(algoKey, entityName, selectFields, filters)).rows.size(), maxCount);
    }

    private static class RowSet implements DataSet {
        private final DynamicObjectCollection rows;
        private final Iterator<DynamicObject> iterator;

        RowSet(DynamicObjectCollection rows) {
            this.rows = rows;
            this.iterator = rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Row next() {
            return iterator.next();
        }

        /**
         * Close does nothing in this stub, whereas the platform's DataSet releases what it holds
         * on close.
         */
        @Override
        public void close() {
        }
    }
}
