/*
 * The fields of one target entity whose mapped values are computed from values of the target row
 * itself, with the properties that those values are read through.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class DependEntityMap {
    protected Map<String, DynamicProperty> srcFldPropertys = new HashMap<>();
    private final Map<EntityType, List<IMappingField>> targetFields = new LinkedHashMap<>();

    public Map<String, DynamicProperty> getSrcFldPropertys() {
        return srcFldPropertys;
    }

    public Map<EntityType, List<IMappingField>> getTargetFields() {
        return targetFields;
    }
}
