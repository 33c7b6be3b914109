/*
 * Queued references of target fields to basedata (or to bills): each id is replaced by the stored
 * object in one load per referenced type. An id that no stored object has fails the request, as
 * the object is not available to the target.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class BatchBasedataRequest {
    private final List<Object[]> requests = new ArrayList<>();
    private final List<Object> missingIds = new ArrayList<>();

    void add(DynamicObject row, BasedataProp prop, Object id) {
        requests.add(new Object[] {row, prop, id});
    }

    void execute() {
        Map<DynamicObjectType, List<Object>> idsByType = new HashMap<>();
        for (Object[] request : requests) {
            idsByType.computeIfAbsent(((BasedataProp) request[1]).getDynamicComplexPropertyType(), k -> new ArrayList<>()).add(request[2]);
        }
        Map<String, DynamicObject> loaded = new HashMap<>();
        idsByType.forEach((type, ids) -> {
            for (DynamicObject obj : BusinessDataReader.load(ids.toArray(), type)) {
                loaded.put(type.getName() + "#" + key(obj.getPkValue()), obj);
            }
        });
        for (Object[] request : requests) {
            BasedataProp prop = (BasedataProp) request[1];
            DynamicObject obj = loaded.get(prop.getDynamicComplexPropertyType().getName() + "#" + key(request[2]));
            if (obj == null) {
                missingIds.add(request[2]);
            }
            prop.setValue(request[0], obj);
        }
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    void clear() {
        requests.clear();
    }

    List<Object> getMissingIds() {
        return missingIds;
    }

    public boolean isFail() {
        return !missingIds.isEmpty();
    }
}
