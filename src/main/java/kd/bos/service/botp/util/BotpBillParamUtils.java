/*
 * Reads a bill type's parameters.
 */
package kd.bos.service.botp.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BotpBillParamUtils {
    public static boolean getBillParam(String entityNumber, String paramKey, boolean defaultValue) {
        // A missing key gives defaultValue. Any other value counts as true only when its text is
        // "true" in any letter case, so "1" gives false.
        Object value = SystemParamServiceHelper.loadBillParameterObjectFromCache(entityNumber).get(paramKey);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
