/*
 * Reads the partSuccess flag from auto-push rule parameters, treating null parameters or a missing
 * key as false.
 */
package kd.bos.service.operation.bizrule;

import java.util.Map;

class AutoPushUtils {
	//未配置partSuccess时默认为false
	public static boolean isPartSuccess(Map<String, Object> params) {
		if(params != null ) {
			Boolean partSuccess = (Boolean)params.get("partSuccess");
			if(partSuccess != null)
				return partSuccess.booleanValue();
		}
		return false;
	}
}
