// Stand-in for the platform: a field that records the convert rule a row came from.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ConvertRuleRecordProp extends DynamicProperty {
    private final IDataEntityProperty refIdProp;

    public ConvertRuleRecordProp(String name, IDataEntityProperty refIdProp) {
        super(name);
        this.refIdProp = refIdProp;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }
}
