// Stand-in for the platform: the rows of a set of bills, found by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> rows = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = rows.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }

    public void AddExtendedDataEntity(String entityKey, ExtendedDataEntity row) {
        rows.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(row);
    }

    public void Remove(String entityKey, ExtendedDataEntity row) {
        rows.get(entityKey).remove(row);
    }

    /** Flattens the bills and every entry row they hold. */
    public void Parse(DynamicObject[] dataEntities, MainEntityType mainType) {
        for (DynamicObject bill : dataEntities) {
            parse(bill, mainType);
        }
    }

    private void parse(DynamicObject row, EntityType type) {
        AddExtendedDataEntity(type.getName(), new ExtendedDataEntity(row));
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(prop)) {
                    parse(entryRow, (EntityType) ((EntryProp) prop).getItemType());
                }
            }
        }
    }
}
