// Stand-in for the platform: a multi-select basedata field; each item holds one object in fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType basedataType) {
        super(name);
        this.itemType = new DynamicObjectType(name).add(new BasedataProp("fbasedataid", basedataType));
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
