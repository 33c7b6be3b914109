/*
 * A lifecycle hook that detects whether the operation carries an AutoPush business rule. It does
 * this only when asynchronous auto-push is enabled, either globally through a custom parameter or
 * per entity through the autopushasync bill parameter. afterInitialize takes the entity name,
 * option and operation key from the params map and then scans the opbiz rules for the flag. Every
 * hook returns the same success result. The private helpers turn the operated bills and the option
 * variables into a JSON parameter string.
 */
package kd.bos.service.botp.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.event.EventService;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.util.BotpBillParamUtils;
import kd.bos.service.operation.bizrule.AutoPushEventSubscriber;
import kd.bos.util.botp.CustomParamsUtil;

import org.apache.commons.collections.MapUtils;

public class OperateAutoPushFacade implements IEntityLifecycleFacade {
	private Log log = LogFactory.getLog(OperateAutoPushFacade.class);
	public Map<String, Object> operateMetaMap;
	private boolean isHasAutoPush = false;
	private static final String EVENT_NUMBER = "botp.autopush";
	private String operateKey;
	private String entityNumber;
	private OperateOption operateOption;
	private static final String OPERATE_OPBIZ = "opbiz";

	static {
		EventService.subscribe(EVENT_NUMBER, new AutoPushEventSubscriber());
	}

	@Override
	public FacadeResult afterInitialize(Map<String, Object> params) {
		// If setup stops early (no entity type, async auto-push off, or no operation key), the
		// auto-push flag stays false and success is still returned.
		if (!setParams(params)) {
			return getResultSuccess();
		}
		setHasAutoPush();
		return getResultSuccess();
	}

	@Override
	public FacadeResult callOperation(Map<String, Object> params) {
		if (checkParams(params)) {
			EventService.publish(EVENT_NUMBER, buildEventParams(params));
		}
		return getResultSuccess();
	}

	/**
	 * 构造异步下推参数
	 */
	private String buildEventParams(Map<String, Object> params) {
		// params must hold a DynamicObject[] under objs; a missing entry makes getBillIds throw
		// NullPointerException.
		DynamicObject[] objs = (DynamicObject[]) params.get("objs");
		List<String> billIds = getBillIds(objs);
		Map<String, String> operateOptions = getOperateOptions();
		String billIdsStr = String.join(",", billIds);
		// The business key and the bill-id parameter carry the same comma-joined ids, so bills 100
		// and 101 give "100,101" in both. The entity number is repeated the same way.
		Map<String, Object> jsonMap = new HashMap<String, Object>(16);
		jsonMap.put("entityNumber", entityNumber);
		jsonMap.put("businesskey", billIdsStr);
		jsonMap.put("entityNumberPara", entityNumber);
		jsonMap.put("billIdsPara", billIdsStr);
		jsonMap.put("opKeyPara", operateKey);
		jsonMap.put("optionPara", operateOptions);
		return SerializationUtils.toJsonString(jsonMap);
	}

	/**
	 * 获取option中的选项值
	 */
	private Map<String, String> getOperateOptions() {
		// The option variables are copied into a new map, so a missing or empty option yields an
		// empty map in the JSON.
		Map<String, String> operateOptions = new HashMap<String, String>(16);
		// 传入option
		if (this.operateOption != null) {
			Map<String, String> variables = this.operateOption.getVariables();
			if (MapUtils.isNotEmpty(variables)) {
				for (Map.Entry<String, String> entry : variables.entrySet()) {
					operateOptions.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return operateOptions;
	}

	private List<String> getBillIds(DynamicObject[] objs) {
		List<String> billIds = new ArrayList<String>(objs.length);
		for (DynamicObject obj : objs) {
			// Every bill needs a non-null primary key, or toString throws NullPointerException.
			billIds.add(obj.getPkValue().toString());
		}

		return billIds;
	}

	private boolean checkParams(Map<String, Object> params) {
		if (!this.isHasAutoPush) {
			return false;
		}

		DynamicObject[] objs = params.get("objs") != null ? (DynamicObject[]) params.get("objs") : null;

		if (objs == null || objs.length == 0) {
			return false;
		} else {
			// Only the first bill's primary key is checked; the later bills are assumed to match
			// it.
			if (objs[0].getPkValue() == null) {
				return false;
			}
		}
		return true;
	}

	private FacadeResult getResultSuccess() {
		return new FacadeResult() {
			{
				// Every hook builds this same result, code 3 with success true.
				setCode(3);
				setSuccess(true);
			}
		};
	}

	private void setHasAutoPush() {
		// Without opbiz rules, the flag keeps its default of false.
		if (!this.operateMetaMap.containsKey(OPERATE_OPBIZ)||this.operateMetaMap.get(OPERATE_OPBIZ) == null) {
			return;
		}

		List<String> opBizRules = (List<String>) this.operateMetaMap.get(OPERATE_OPBIZ);

		if (opBizRules != null) {
			for (String bizRuleStr : opBizRules) {
				// Each rule is stored as a JSON string and deserialized into OpBizRule. The first
				// rule whose type is AutoPush sets the flag and ends the scan.
				OpBizRule rule = SerializationUtils.fromJsonString(bizRuleStr, OpBizRule.class);
				if ("AutoPush".equals(rule.getRuleType())) {
					this.isHasAutoPush = true;
					break;
				}
			}
		}

	}

	private boolean setParams(Map<String, Object> params) {
		MainEntityType mainEntityType = params.get("dataEntityType") != null
				? (MainEntityType) params.get("dataEntityType") : null;
		if (mainEntityType == null) {
			return false;
		}
		this.operateOption = params.get("option") != null ? (OperateOption) params.get("option") : null;
		this.entityNumber = mainEntityType.getName();
		// Asynchronous auto-push is on when either the global custom parameter or the entity's
		// bill parameter is true; otherwise initialization ends here.
		if ((CustomParamsUtil.getBooleanCusParams("KEY_BOTP_AUTO_PUSH_ASYNC_ENABLE"))
				|| (BotpBillParamUtils.getBillParam(entityNumber, "autopushasync", false))) {
			this.operateMetaMap = params.get("operateMetaMap") != null
					? (Map<String, Object>) params.get("operateMetaMap") : null;
			// An empty operation metadata map is treated the same as a missing one.
			if (this.operateMetaMap == null || this.operateMetaMap.size() == 0) {
				return false;
			}
			Object operateKeyObj = this.operateMetaMap.get("key");
			if (operateKeyObj == null) {
				return false;
			}
			this.operateKey = this.operateMetaMap.get("key").toString();
		} else {
			return false;
		}
		return true;
	}
}
