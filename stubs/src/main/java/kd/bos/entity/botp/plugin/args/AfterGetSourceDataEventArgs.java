// Stand-in for the platform: event args after the source rows were filtered.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }
}
