/*
 * Finds, for one group of GetRelationOrg calls, the organization each call maps to through
 * entrustment relations, and returns a map from each call to an org id, where 0L means none was
 * found. query handles each call on its own: it validates the arguments, then fetches candidate
 * orgs from OrgUnitServiceHelper in the forward or reverse direction. It then picks the context's
 * first relation org, else the source org itself, else the first candidate that has the required
 * org function. getFirstOrgId and checkOrgFunc read the shared CRExpressionContext and the org
 * service for every call. The choice is made from each call's own arguments, not from the stored
 * BatchQueryKey.
 */
package kd.bos.service.botp.convert.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 批量转换组织关系GetRelationOrg
 * 
 * @Description 自定义规则表达式(批处理)
 * 
 */
public class BatchQueryForGetRelationOrg {
    private static final Log log = LogFactory.getLog(BatchQueryForGetRelationOrg.class);
    private BatchQueryKey queryKey;

    private Set<BatchFuncRunParam> params;

    /**
     * Holds the first call of the group, and stays null when the set is null or empty.
     */
    private BatchFuncRunParam param0 = null;

    private CRExpressionContext context;

    private static final int TOP = 500000;

    public BatchQueryForGetRelationOrg(BatchQueryKey queryKey, Set<BatchFuncRunParam> params,
        CRExpressionContext context) {
        this.queryKey = queryKey;
        this.params = params;
        this.context = context;
        if (params != null && !params.isEmpty()) {
            param0 = params.iterator().next();
        }
    }

    /**
     * Every outcome is written into result and the loop moves on instead of returning, so one
     * query answers every call in the group. An argument error throws and ends the whole group.
     */
    public Map<BatchFuncRunParam, Object> query() {
        Map<BatchFuncRunParam, Object> result = new HashMap<>(getParams().size());
        for (BatchFuncRunParam batchFuncRunParam : params) {
            if (result.containsKey(batchFuncRunParam))
                continue;

            Object[] arg = batchFuncRunParam.getFuncParamVals();
            if (arg.length < 4) {
                throw new KDBizException(ResManager.loadKDString(
                    "函数GetRelationOrg的参数不够，参数包括'源组织'、'委托方向'、'委托方组织职能'、'受托方组织职能'", "GetRelationOrg_0",
                    "bos-mservice-botp", new Object[0]));
            }
            Long orgId = (Long)arg[0];
            String direction = (String)arg[1];
            // Only "0", in any case, counts as forward. Any other value, including null, takes the
            // reverse branch. Forward calls getAllToOrg and checks candidates against toViewType.
            // Reverse calls getFromOrgs and checks them against fromViewType.
            boolean isEntrust = StringUtils.equalsIgnoreCase(direction, "0");// 正向委托
                                                                             // 源委托；反向委托
                                                                             // 受托
            String fromViewType = (String)arg[2];
            String toViewType = (String)arg[3];
            String targetOrgFunc = isEntrust ? toViewType : fromViewType;
            // Defaults to true here, so a call without a fifth Boolean argument may return its own
            // source org.
            boolean isIncludeFromOrgSelf = true;

            if (arg.length > 4 && arg[4] instanceof Boolean) {
                isIncludeFromOrgSelf = (boolean)arg[4];
            }
            if (StringUtils.isBlank(toViewType)) {
                throw new KDBizException(ResManager.loadKDString("函数GetRelationOrg的'受托组织职能'参数不能为空",
                    "GetRelationOrg_1", "bos-mservice-botp", new Object[0]));
            }
            // A null or zero source org gives 0L before any service call is made.
            if (orgId == null || Long.compare(0l, orgId) == 0) {
                log.info(String.format("orgId = %s, return 0L", orgId));
                result.put(batchFuncRunParam, 0L);
                continue;
            }
            // Read from the context for every call. It is null when the option holds no such
            // variable.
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
                result.put(batchFuncRunParam, 0L);
                continue;
            }
            // 只有一个目标组织，直接返回
            else if (relationOrgs.size() == 1) {
                sb.append("relationOrgs = [").append(relationOrgs.get(0)).append("]");
                log.info(sb.toString());
                result.put(batchFuncRunParam, relationOrgs.get(0));
                continue;
            }
            // 有多个目标组织
            else {
                // The log lists at most five ids. With seven candidates it prints the first five
                // followed by "... total 7 orgs".
                sb.append("relationOrgs = [");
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
                // Order of preference matters here. For example, with candidates [10,20,30], a
                // first relation org of 20 and a source org of 10, both passing the function
                // check, the result is 20.
                sb.append("]");
                // 表达式第一个参数转换而来的组织，且在可用列表，且满足委托职能，即为最终结果
                if (firstOrgId != null && relationOrgs.contains(firstOrgId)
                    && checkOrgFunc(firstOrgId, targetOrgFunc)) {
                    sb.append(" return inputOrgParam : ").append(firstOrgId);
                    log.info(sb.toString());
                    result.put(batchFuncRunParam, firstOrgId);
                    continue;
                }
                // 源组织在目标组织列表中，且满足职能要求，且参数设置为包含自己
                else if (isIncludeFromOrgSelf && relationOrgs.contains(orgId)
                    && checkOrgFunc(orgId, targetOrgFunc)) {
                    // Reached only when the first relation org is absent, not a candidate, or
                    // lacks the function, and the include-self flag is true.
                    sb.append(" return srcOrgId : ").append(orgId);
                    log.info(sb.toString());
                    result.put(batchFuncRunParam, orgId);
                    continue;
                }
                // 都不是，则遍历目标组织列表找到满足委托职能要求的第一个目标组织
                else {
                    // The service's candidate order decides the fallback. Each checkOrgFunc is a
                    // separate lookup, so the cost grows with the number of candidates checked
                    // before a match.
                    for (long id : relationOrgs) {
                        if (!checkOrgFunc(id, targetOrgFunc)) {
                            continue;
                        }
                        sb.append(" return ").append(id);
                        log.info(sb.toString());
                        result.put(batchFuncRunParam, id);
                        break;
                    }
                    sb.append("return 0");
                    log.info(sb.toString());
                }

                // When no candidate has the function, the call still gets 0L, so the returned map
                // has an entry for every call reaching this branch.
                if (!result.containsKey(batchFuncRunParam)) {
                    // 确保所有参数都有结果
                    result.put(batchFuncRunParam, 0L);
                }
            }
        }
        return result;
    }

    /**
     * 上下文中的第一个源组织id
     */
    private Long getFirstOrgId() {
        // A variable that is present is parsed into a Long, so a non-numeric value throws instead
        // of producing null.
        if (context.getOption().containsVariable("botp_firstrelationorgid")) {
            return Long.valueOf(context.getOption().getVariableValue("botp_firstrelationorgid", "0"));
        }
        return null;
    }

    /**
     * 检查组织是否包含某职能
     */
    private boolean checkOrgFunc(Long orgId, String orgFunc) {
        // A blank function name lets every org qualify, so the order of preference alone decides
        // the result.
        if (StringUtils.isBlank(orgFunc)) {
            return true;
        }
        // Otherwise an org qualifies only when getBizOrg returns an object for that id and
        // function.
        OrgServiceHelper orgServiceHelper = new OrgServiceHelper();
        DynamicObject orgObj = orgServiceHelper.getBizOrg(orgId, orgFunc);
        if (orgObj != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the set that was passed to the constructor.
     */
    public Set<BatchFuncRunParam> getParams() {
        return params;
    }

    public BatchFuncRunParam getParam0() {
        return param0;
    }
}
