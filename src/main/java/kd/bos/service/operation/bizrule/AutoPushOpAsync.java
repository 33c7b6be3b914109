/*
 * Runs an automatic push, turning the operation's source bills into a target bill, as a business
 * rule attached to an operation. Callers fill the entity type, operation metadata, option, data
 * entities and rule through the setters, then call excuteAutoPush. That method validates the
 * input, builds a PushAndSaveExecuter from the rule's JSON parameters and the operation metadata,
 * and can check that the convert rule matches. Every message gathered in the shared
 * OperationResult is finally prefixed as an auto-push report and lowered to Info level.
 */
package kd.bos.service.operation.bizrule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.botp.CustomParamsUtil;

public class AutoPushOpAsync {	
    private MainEntityType billEntityType;
	private Map<String, Object> operateMeta;
	private OperateOption option;

	/**
	 * Read by checkParam for the emptiness check, so it must be set before excuteAutoPush; the
	 * executer itself receives the method's argument instead.
	 */
	private DynamicObject[] dataEntities;
	private OpBizRule bizRule;
	
	private static final Log log = LogFactory.getLog(AutoPushOpAsync.class);
	private Map<String, Object> params; //业务规则参数，首次使用时由JSON解析

	public MainEntityType getBillEntityType() {
		return billEntityType;
	}
	public void setBillEntityType(MainEntityType billEntityType) {
		this.billEntityType = billEntityType;
	}
	public Map<String, Object> getOperateMeta() {
		return operateMeta;
	}
	public void setOperateMeta(Map<String, Object> operateMeta) {
		this.operateMeta = operateMeta;
	}
	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}
	public OpBizRule getBizRule() {
		return bizRule;
	}
	public void setBizRule(OpBizRule bizRule) {
		this.bizRule = bizRule;
	}
	public OperateOption getOption() {
		return option;
	}
	public void setOption(OperateOption option) {
		this.option = option;
	}
	/**
	 * A blank rule parameter returns null without caching, so every later call re-reads the rule;
	 * a non-blank one is parsed once and reused by all the flag getters below.
	 */
	private Map<String, Object> getParams() {
		if (params == null) {
			if (StringUtils.isBlank(getBizRule().getParameter())) {
				return null;
			}	
			this.params = (Map<String, Object>)SerializationUtils.fromJsonString(getBizRule().getParameter(), Map.class);
		}
		return this.params;
	}
    private String getOperationKey() {
    	if(this.operateMeta == null)
    		return null;
    	
    	return (String)this.operateMeta.get("key");
    }
    
    /**
     * The "name" entry is a map from language code to text: the current language is preferred,
     * then zh_CN, and null is returned when neither exists.
     */
    private String getOperationName() {
    	String operationName = null;
    	if(this.operateMeta == null || !this.operateMeta.containsKey("name"))
    		return operationName;
    	
    	Map<String, Object> opName = (Map<String, Object>)this.operateMeta.get("name");
    	if(opName.containsKey(ResManager.getLanguage()))
    		operationName = (String)opName.get(ResManager.getLanguage());
    	else 
    	{
    		Object zh_cn = opName.get("zh_CN");
    		if(zh_cn != null)
 	           operationName = (String)zh_cn;
    	}
    	return operationName;
    }
    
    private String getOperationType() {
    	if(this.operateMeta == null)
    		return null;
    	
    	return (String)this.operateMeta.get("type");
	}
    
	/**
	 * Uses the rule's display name when set, otherwise falls back to its rule type string.
	 */
	private String getOpBizRuleName() {
		if(getBizRule().getName() != null)
			return getBizRule().getName().toString();
		
		return getBizRule().getRuleType();
	}

	/**
	 * With parameters present, the targetBill key is read unconditionally, so its absence would
	 * throw from toString rather than return null.
	 */
	private String getTargetEntityNumber() {
		Map<String, Object> params = this.getParams();
		if(params != null )
			return params.get("targetBill").toString();
		
		return null;
	}
	
    private String getConvertRuleId() {
		Map<String, Object> params = this.getParams();
		String ruleId = null;
		if(params != null)
			ruleId = params.get("ruleId").toString();

		// "@all" becomes an empty id; for example a parameter of "@all" yields "", which checkRule
		// then accepts without loading any convert rule.
		if(StringUtils.equals(ruleId, "@all"))
			ruleId = "";
		
		return ruleId;
	}
    
	private String getTargetOperation() {
		Map<String, Object> params = this.getParams();
		if(params != null )
			return params.get("afterOperation").toString();
		
		return null;
	}
	
	/**
	 * No parameters or a missing checkNewRight key both yield false; the submit, audit and batch
	 * flags below follow the same default.
	 */
	private boolean isCheckNewRight() {
		Map<String, Object> params = this.getParams();
		if(params != null ) {
			Boolean checkRight = (Boolean)params.get("checkNewRight");
			if(checkRight != null)
				return checkRight.booleanValue();
		}
		return false;
	}
	
	private boolean isCheckSubmitRight() {
		Map<String, Object> params = this.getParams();
		if(params != null ) {
			Boolean checkRight = (Boolean)params.get("checkSubmitRight");
			if(checkRight != null)
				return checkRight.booleanValue();
		}
		return false;
	}
	
	private boolean isCheckAuditRight() {
		Map<String, Object> params = this.getParams();
		if(params != null ) {
			Boolean checkRight = (Boolean)params.get("checkAuditRight");
			if(checkRight != null)
				return checkRight.booleanValue();
		}
		return false;
	}
	
	private boolean isBatchPush() {
		Map<String, Object> params = this.getParams();
		if(params != null ) {
			Boolean batchPush = (Boolean)params.get("batchPush");
			if(batchPush != null)
				return batchPush.booleanValue();
		}
		return false;
	}

	/**
	 * Returns a result even when validation stops the push; in that case the message added by
	 * checkParam is wrapped like any other.
	 */
	public OperationResult excuteAutoPush(DynamicObject[] dataEntities) {
		OperationResult pushAndSaveResult = new OperationResult();
		
		// A refused push still reaches the wrapping below, so its message is reported like any other.
		if(this.checkParam(pushAndSaveResult)) {
		PushAndSaveExecuter executer = buildParams(pushAndSaveResult);
		// A false result only adds a message, so a rule mismatch never reaches the executer.
		if(checkRule(executer))//检查规则是否匹配
			executer.execute(dataEntities);
		else
        {
		   OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		   operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s-自动下推失败: 无匹配规则","AutoPushOpAction_1","bos-mservice-botp",new Object[0]), this.getOperationName()));
		   List<OperateErrorInfo> allErrorInfo = pushAndSaveResult.getAllErrorInfo();
		   if(allErrorInfo != null)
			   allErrorInfo.add(operateErrorInfo);
        }
		}
		
		//处理错误信息
		for (OperateErrorInfo errorInfo : pushAndSaveResult.getAllErrorInfo()) {
            errorInfo.setMessage(String.format(ResManager.loadKDString("自动下推报告 - %s","AutoPushOpAction_0","bos-mservice-botp",new Object[0]), errorInfo.getMessage()));
			errorInfo.setLevel(ErrorLevel.Info);
        }
		return pushAndSaveResult;
	}

	/**
	 * Copies source and target bills, rule id, right checks, operation metadata and rule identity
	 * into a new executer bound to the shared result.
	 */
	private PushAndSaveExecuter buildParams(OperationResult pushAndSaveResult) {
		PushAndSaveExecuter executer = new PushAndSaveExecuter();
		executer.setSourceBill(this.billEntityType.getName());            //源单
		executer.setTargetBill(this.getTargetEntityNumber());
		executer.setRuleId(this.getConvertRuleId());
		executer.setCheckNewRight(this.isCheckNewRight());
		executer.setCheckSubmitRight(this.isCheckSubmitRight());
		executer.setCheckAuditRight(this.isCheckAuditRight());
		//operationmeta
		executer.setOpKey(this.getOperationKey()); 
		executer.setOpName(this.getOperationName());
		executer.setOpType(this.getOperationType());
		//业务规则
		executer.setOpBizRuleKey(this.getBizRule().getKey());
		executer.setOpBizRuleName(this.getOpBizRuleName());
		
		executer.setTargetOperation(this.getTargetOperation()); //目标单下推后执行的操作
		// Writes the rule key into the caller's own OperateOption, which the executer then
		// receives, so the key stays visible after this call.
		this.getOption().setVariableValue("opbizrulekey", this.getBizRule().getKey());
		executer.setOption(this.getOption());
		executer.setOperationResult(pushAndSaveResult);
		executer.setMergeResult(true);          //合并结果
		// The partSuccess flag is read from the same cached rule parameters as the other settings.
		executer.setThrowException(true);        //异常抛出
		executer.setOneByOne(!this.isBatchPush()); //逐张/批量 下推   batchPush如果==true 则oneByOne应为false
		executer.setPartSuccess(AutoPushUtils.isPartSuccess(getParams())); //部分下推
		return executer;
	}
	/**
	 * The push-and-save check runs first, so such an operation is refused even when data entities
	 * are present.
	 */
	private boolean checkParam(OperationResult pushAndSaveResult) {
		if(this.isPushAndSaveOp() && this.isSameTargetBill()) //对于推并保存场景，如果 opMeta的目标单 与 opRule的目标单相同的话，则跳过下推功能
		{
			log.info("current op is pushandsave, cann't execute autopush bizerule again");
			this.addErrorMsg(pushAndSaveResult,"current op is pushandsave, cann't execute autopush bizerule again");
			return false;
		}
		
		// 无数据
		if(this.dataEntities == null || this.dataEntities.length == 0) {
			log.info("no data to execute autopush bizerule");
			this.addErrorMsg(pushAndSaveResult,"no data to execute autopush bizerule");
			return false;
		}

		return true;
	}
	
	/**
	 * Messages are dropped silently if the result exposes no error list.
	 */
	private void addErrorMsg(OperationResult pushAndSaveResult, String msg) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(msg);
		List<OperateErrorInfo> allErrorInfo = pushAndSaveResult.getAllErrorInfo();
		if(allErrorInfo != null)
			allErrorInfo.add(operateErrorInfo);
	}
	
	/**
	 * Only an operation whose metadata type equals "pushandsave" counts; missing metadata or type
	 * gives false.
	 */
	private boolean isPushAndSaveOp() {
		if(this.operateMeta == null)
			return false;

		if(!this.operateMeta.containsKey("type"))
			return false;
		
		String opType = (String)this.operateMeta.get("type");
		if(StringUtils.equals(opType, "pushandsave"))
			return true;
		
		return false;
	}
	
	/**
	 * Compares the operation's own "targetbill" parameter with the rule's "targetBill"; for
	 * example both being the same bill number makes checkParam skip the push.
	 */
	private boolean isSameTargetBill() {
        if (operateMeta == null)
			return false;
        
		if(!this.operateMeta.containsKey("parameter"))
			return false;

        Map<String, Object> opParameter = (Map<String, Object>)operateMeta.get("parameter");
        if (opParameter == null)
			return false;
        
		String opTargetBill = (String)opParameter.get("targetbill");
        String ruleTargetBill = this.getTargetEntityNumber();
        return StringUtils.equals(opTargetBill, ruleTargetBill);
    }
	
	private boolean checkRule(PushAndSaveExecuter executer)
    {
        // When this custom parameter is off, every rule passes without loading anything.
        boolean checkRuleParam = CustomParamsUtil.getBooleanCusParams("BOS_BOTP_CHECKRULE_MATCH");
        if (!checkRuleParam)   // 未开启规则匹配校验时直接通过
            return true;
        
        String ruleId=executer.getRuleId();
        // Blank ids, including the "" produced from "@all", mean no specific convert rule, so
        // there is nothing to match.
        if(StringUtils.isBlank(ruleId) || StringUtils.equals(ruleId, "@all"))
            return true;
        
        String sourceBill = executer.getSourceBill();
        String targetBill = executer.getTargetBill();
        // A rule id that loads nothing counts as a mismatch.
        ConvertRuleElement ruleElement = ConvertRuleCache.loadRule(ruleId);
        if(ruleElement == null)
            return false;
        
        String ruleSourceBill = ruleElement.getSourceEntityNumber();
        String ruleTargetBill = ruleElement.getTargetEntityNumber();
        // Both ends must match exactly: the rule's source entity must equal this bill entity's
        // name and its target must equal the configured target bill.
        return StringUtils.equals(sourceBill, ruleSourceBill) && StringUtils.equals(targetBill, ruleTargetBill);
    }
}
