// Stand-in for the platform: the in-memory data store (bills by entity number and id) and its reads.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class BusinessDataReader {
    static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

    static synchronized Map<Object, DynamicObject> table(String entityNumber) {
        return STORE.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
    }

    /** Every stored object of an entity, in the order saved. */
    public static List<DynamicObject> loadAll(String entityNumber) {
        Map<Object, DynamicObject> table = table(entityNumber);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    /** The stored objects with the given ids; missing ids are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> table = table(type.getName());
        List<DynamicObject> found = new ArrayList<>();
        synchronized (table) {
            for (Object pk : pks) {
                DynamicObject obj = table.get(key(pk));
                if (obj != null) {
                    found.add(obj);
                }
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    /** Replaces basedata ids in the rows (and their entries) with the stored objects. */
    public static void loadRefence(DynamicObject[] dataEntities, DynamicObjectType type) {
        for (DynamicObject row : dataEntities) {
            for (IDataEntityProperty prop : type.getProperties()) {
                Object value = row.get(prop.getName());
                if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                    DynamicObject[] refs = load(new Object[] {value}, ((BasedataProp) prop).getDynamicComplexPropertyType());
                    row.set(prop.getName(), refs.length == 0 ? null : refs[0]);
                } else if (prop instanceof EntryProp && value != null) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    loadRefence(rows.toArray(new DynamicObject[0]), (EntityType) ((EntryProp) prop).getItemType());
                }
            }
        }
    }
}
