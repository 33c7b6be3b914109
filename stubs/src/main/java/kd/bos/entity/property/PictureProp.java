// Stand-in for the platform: a picture field holding the path of a stored attachment.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PictureProp extends DynamicProperty {
    public PictureProp(String name) {
        super(name);
    }
}
