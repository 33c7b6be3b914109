/*
 * The source query for rules that read the bill table only: the rows are read with basedata
 * fields as ids, and the ids of the referenced basedata can be collected per basedata entity
 * (for the sharding hint of the query).
 */
package kd.bos.service.botp.convert.query;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BotpQueryImpl {

    public DynamicObjectCollection query(BotpQueryParameter parameter, QFilter[] filters) {
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(getClass().getName(), parameter.getEntityNumber(), parameter.getSelectFields(), filters)) {
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }

    public Map<String, Set<Object>> queryBaseIds(BotpQueryParameter parameter, QFilter[] filters) {
        Map<String, Set<Object>> baseIds = new HashMap<>();
        for (DynamicObject row : query(parameter, filters)) {
            for (Map.Entry<String, BasedataProp> ref : parameter.getRefIdPropsByAlias().entrySet()) {
                Object id = row.get(ref.getKey());
                if (id != null) {
                    baseIds.computeIfAbsent(ref.getValue().getDynamicComplexPropertyType().getName(), k -> new LinkedHashSet<>()).add(id);
                }
            }
        }
        return baseIds;
    }
}
