// Stand-in for the platform: a data object holding its values by property name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject implements Row {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The live rows of an entry property, created empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = values.get(name);
        if (rows == null) {
            EntryProp prop = (EntryProp) type.getProperties().get(name);
            rows = new DynamicObjectCollection(prop.getItemType());
            values.put(name, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
