// Stand-in for the platform: bill parameters per entity, put in by the host (or a test).
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> BILL_PARAMS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadBillParameterObjectFromCache(String entityNumber) {
        return BILL_PARAMS.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>());
    }
}
