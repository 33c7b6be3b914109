// Stand-in for the platform: writes to the in-memory data store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DBServiceHelper;

public class BusinessDataWriter {
    /** Stores the objects; objects and entry rows without an id get a new one. */
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            fillIds(obj);
            Map<Object, DynamicObject> table = BusinessDataReader.table(obj.getDynamicObjectType().getName());
            synchronized (table) {
                table.put(BusinessDataReader.key(obj.getPkValue()), obj);
            }
        }
    }

    private static void fillIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", DBServiceHelper.genLongIds("", 1)[0]);
        }
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                obj.getDynamicObjectCollection(prop).forEach(BusinessDataWriter::fillIds);
            }
        }
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Map<Object, DynamicObject> table = BusinessDataReader.table(type.getName());
        synchronized (table) {
            for (Object pk : pks) {
                table.remove(BusinessDataReader.key(pk));
            }
        }
    }
}
