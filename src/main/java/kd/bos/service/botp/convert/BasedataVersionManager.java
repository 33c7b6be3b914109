/*
 * Binds how a condition reads the value of a variable from a source row: through the source
 * row's property of that field.
 */
package kd.bos.service.botp.convert;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.compiler.ConditionExecuter;

public class BasedataVersionManager {
    public void setGetValueFuncToValueModel(Map<String, DynamicProperty> fldProperties, ConditionExecuter executer) {
        executer.setGetValueFunc((var, row) -> fldProperties.get(var).getValue((DynamicObject) row));
    }
}
