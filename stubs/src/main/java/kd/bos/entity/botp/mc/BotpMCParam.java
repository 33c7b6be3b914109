// Stand-in for the platform: management-center parameters of conversion.
package kd.bos.entity.botp.mc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BotpMCParam {
    private static final Map<String, Integer> PARAMS = new ConcurrentHashMap<>();

    static {
        // Fixed at 5000 in this stub, whereas the platform reads this value from its
        // management-center configuration.
        PARAMS.put("botp_convert_rowcountonebatch", 5000);
    }

    public static int getIntValue(String key) {
        return PARAMS.getOrDefault(key, 0);
    }
}
