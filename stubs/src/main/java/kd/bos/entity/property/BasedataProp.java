// Stand-in for the platform: a reference to a basedata object (or bill) of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final DynamicObjectType complexType;

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }
}
