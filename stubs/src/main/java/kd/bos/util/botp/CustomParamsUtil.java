// Stand-in for the platform: custom parameters of the tenant, put in by the host (or a test).
package kd.bos.util.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomParamsUtil {
    private static final Map<String, String> PARAMS = new ConcurrentHashMap<>();

    public static void setCustomParam(String key, String value) {
        if (value == null) {
            PARAMS.remove(key);
        } else {
            PARAMS.put(key, value);
        }
    }

    public static String getCustomParamsParamByKey(String key) {
        return PARAMS.get(key);
    }

    public static boolean getBooleanCusParams(String key) {
        return Boolean.parseBoolean(PARAMS.get(key));
    }
}
