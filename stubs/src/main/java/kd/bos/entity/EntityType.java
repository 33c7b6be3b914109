// Stand-in for the platform: an entity (bill head or entry) of a bill type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** This stand-in carries no display names: an entity shows its key. */
    public String getDisplayName() {
        return getName();
    }
}
