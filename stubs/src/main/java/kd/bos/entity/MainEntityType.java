// Stand-in for the platform: the main entity of a bill or basedata type, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String dbRouteKey = "sys";
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperties().get("id");
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** Key of the field that holds the bill's main organization, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** This entity and every nested entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collect((EntityType) ((EntryProp) prop).getItemType(), entities);
            }
        }
    }

    /** A property of any entity of this type, by name. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty prop = entity.getProperties().get(name);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }
}
