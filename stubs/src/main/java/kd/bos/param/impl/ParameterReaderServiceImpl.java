// Stand-in for the platform: reads custom parameters (the ones CustomParamsUtil holds).
package kd.bos.param.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.util.botp.CustomParamsUtil;

public class ParameterReaderServiceImpl {
    public Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getKeys()) {
            values.put(key, CustomParamsUtil.getCustomParamsParamByKey(key));
        }
        return values;
    }
}
