/*
 * Expression function GetRelationOrg(source org, direction, entrusting view type, entrusted view
 * type, optional include-self flag) that maps a source org to a related org through entrustment
 * relations. call first asks the expression context for a result computed earlier by batchCall,
 * which hands the whole set of calls to BatchGetRelationOrg. Only when no such result exists does
 * call compute the answer itself, using the same rules as the batch query. getInstance returns a
 * new instance bound to the given context, which getFirstOrgId reads.
 */
package kd.bos.service.botp.convert.func;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSBatchFunction;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 通过委托关系获取组织
 * 
 * GetRelationOrg(源组织, 委托方向, 委托方组织职能, 受托组织职能)
 *    <br>委托方向['0'-'正向委托' | '1'-'反向委托']
 */

public class GetRelationOrg extends AbstractBOTPFuncImpl implements BOSBatchFunction {
    private static final Log log = LogFactory.getLog(GetRelationOrg.class);

    /**
     * 返回函数名
     */
    @Override
    public String getName() {
        // Also used as the function name in the BatchFuncRunParam that call looks up, so a batch
        // result is found only under this name.
        return "GetRelationOrg";
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext context) {
        return new GetRelationOrg(context);
    }

    public GetRelationOrg() {

    }

    public GetRelationOrg(ExpressionContext context) {

        super(context);
    }

    /**
     * Creates a new BatchGetRelationOrg on each invocation, bound to this instance's context.
     */
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> args) {
        BatchGetRelationOrg batchExecutor = new BatchGetRelationOrg(getContext());
        return batchExecutor.batchCall(args);
    }

    /**
     * 函数执行体
     * 
     * @param arg 函数参数
     */
    @Override
    public Object call(Object... arg) {
        // Without a context the batch lookup is skipped and the result is always computed
        // directly.
        if(getContext() != null) {
            BatchFuncRunParam batchRunParam = new BatchFuncRunParam(getName(), arg);
            OutValue<Object> value = new OutValue<>();

            // A hit returns the stored value and skips validation and every service call.
            if(getContext().tryGetBatchRunResult(batchRunParam, value)) {
                return value.get();
            }
        }
        
        // 参数校验
        if (arg.length < 4) {
            throw new KDBizException(ResManager.loadKDString(
                "函数GetRelationOrg的参数不够，参数包括'源组织'、'委托方向'、'委托方组织职能'、'受托方组织职能'", "GetRelationOrg_0", "bos-mservice-botp",
                new Object[0]));
        }
        Long orgId = (Long) arg[0];
        String direction = (String) arg[1];
        boolean isEntrust = StringUtils.equalsIgnoreCase(direction, "0");// 正向委托 源委托；反向委托 受托
        String fromViewType = (String) arg[2];
        String toViewType = (String) arg[3];
        // Example: direction "0" with view types ("A","B") checks candidates for "B". Direction
        // "1" checks them for "A".
        String targetOrgFunc = isEntrust ? toViewType : fromViewType;
        // Defaults to true, so without a fifth Boolean argument the source org itself may be
        // chosen.
        boolean isIncludeFromOrgSelf = true;

        if (arg.length > 4 && arg[4] instanceof Boolean) {
            isIncludeFromOrgSelf = (boolean) arg[4];
        }
        // Only the entrusted view type is required. A blank entrusting type is passed on to the
        // service call unchanged.
        if (StringUtils.isBlank(toViewType)) {
            throw new KDBizException(ResManager.loadKDString("函数GetRelationOrg的'受托组织职能'参数不能为空",
                "GetRelationOrg_1", "bos-mservice-botp", new Object[0]));
        }
        // 0L means "no org" throughout: for a null or zero source, for no candidates, and for no
        // candidate with the function.
        if (orgId == null || Long.compare(0l, orgId) == 0) {
            log.info(String.format("orgId = %s, return 0L", orgId));
            return 0L;
        }
        Long firstOrgId = getFirstOrgId();// 核心组织，即第一个源组织

        List<Long> relationOrgs = null;// 经过委托关系转换得到的所有目标组织
        StringBuilder sb = new StringBuilder();// 用于记录日志
        if (isEntrust) {
            relationOrgs = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId);
            sb.append("GetRelationOrg.getAllToOrg(").append("fromViewType:= '").append(fromViewType)
                .append("',");
            sb.append("toViewType:= '").append(toViewType).append("',");
            sb.append("orgId:= ").append(orgId).append(")");
        } else {
            relationOrgs = OrgUnitServiceHelper.getFromOrgs(toViewType, orgId, fromViewType);
            sb.append("GetRelationOrg.getAllToOrg(").append("toViewType:= '").append(toViewType)
                .append("',");
            sb.append("orgId:= ").append(orgId).append(",");
            sb.append("fromViewType:= '").append(fromViewType).append("')");
        }
        // 没有可用的目标组织
        if (relationOrgs.isEmpty()) {
            sb.append(" relationOrgs is empty, return 0L");
            log.info(sb.toString());
            return 0L;
        }
        // 只有一个目标组织，直接返回
        else if (relationOrgs.size() == 1) {
            // A single candidate is returned without any function check, unlike the
            // multi-candidate branch.
            sb.append("relationOrgs = [").append(relationOrgs.get(0)).append("]");
            log.info(sb.toString());
            return relationOrgs.get(0);
        }
        // 有多个目标组织
        else {
            sb.append("relationOrgs = [");
            // Logs at most five ids and then the total count.
            for (int i = 0; i < relationOrgs.size(); i++) {
                if (i >= 5) {
                    sb.append("... total ").append(relationOrgs.size()).append(" orgs");
                    break;
                }
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(relationOrgs.get(i));
            }
            sb.append("]");
            // 表达式第一个参数转换而来的组织，且在可用列表，且满足委托职能，即为最终结果
            if (firstOrgId != null && relationOrgs.contains(firstOrgId)
                && checkOrgFunc(firstOrgId, targetOrgFunc)) {
                // The first relation org wins even over the source org itself, as long as it is a
                // candidate and has the target function.
                sb.append(" return inputOrgParam : ").append(firstOrgId);
                log.info(sb.toString());
                return firstOrgId;
            }
            // 源组织在目标组织列表中，且满足职能要求，且参数设置为包含自己
            else if (isIncludeFromOrgSelf && relationOrgs.contains(orgId)
                && checkOrgFunc(orgId, targetOrgFunc)) {
                // Reached only when the include-self flag is true and the source org is among the
                // candidates and has the function.
                sb.append(" return srcOrgId : ").append(orgId);
                log.info(sb.toString());
                return orgId;
            }
            // 都不是，则遍历目标组织列表找到满足委托职能要求的第一个目标组织
            else {
                // Falls back to the first candidate, in the service's order, that has the target
                // function.
                for (long id : relationOrgs) {
                    if (!checkOrgFunc(id, targetOrgFunc)) {
                        continue;
                    }
                    sb.append(" return ").append(id);
                    log.info(sb.toString());
                    return id;
                }
                sb.append("return 0");
                log.info(sb.toString());
                return 0L;
            }
        }
    }

    /**
     * 上下文中的第一个源组织id
     */
    private Long getFirstOrgId() {
        // A variable that is present is parsed into a Long, so a non-numeric value throws. An
        // absent variable, or no context, gives null, which skips the first preference.
        if (getContext() != null && getContext().getOption().containsVariable("botp_firstrelationorgid")) {
            return Long.valueOf(getContext().getOption().getVariableValue("botp_firstrelationorgid", "0"));
        }
        return null;
    }

    /**
     * 检查组织是否包含某职能
     */
    private boolean checkOrgFunc(Long orgId, String orgFunc) {
        // A blank function name lets every org qualify. Otherwise an org qualifies only when
        // getBizOrg finds it for that function.
        if (StringUtils.isBlank(orgFunc)) {
            return true;
        }
        OrgServiceHelper orgServiceHelper = new OrgServiceHelper();
        DynamicObject orgObj = orgServiceHelper.getBizOrg(orgId, orgFunc);
        if (orgObj != null) {
            return true;
        }
        return false;
    }
}
