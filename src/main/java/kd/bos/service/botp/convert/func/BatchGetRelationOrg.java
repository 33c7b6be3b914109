/*
 * Groups GetRelationOrg batch calls by their argument values and resolves each group through
 * BatchQueryForGetRelationOrg. The answers from all groups are merged into one map keyed by the
 * original call. createQueryKey builds one BatchQueryKey per call, so calls with the same org,
 * direction, view types and include-self flag share one query object. The same CRExpressionContext
 * is passed to every query.
 */
package kd.bos.service.botp.convert.func;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BatchFuncRunParam;

/**
 * 批量查询
 * 
 */
class BatchGetRelationOrg {

    private CRExpressionContext context;

    /**
     * @param context 表达式上下文
     */
    public BatchGetRelationOrg(CRExpressionContext context) {
        this.context = context;
    }

    /**
     * Every call goes into exactly one group and each query keys its answers by the call itself,
     * so putAll never overwrites one call's answer with another's.
     */
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params) {
        //将表达式参数相同的合并, querykey模拟原子环境,相同下面的批量查询方法只处理相同的组织id
        Map<BatchQueryKey, Set<BatchFuncRunParam>> groupByQueryKey = new HashMap<>(4);
        for (BatchFuncRunParam param : params) {
            BatchQueryKey queryKey = createQueryKey(param);
            if (queryKey != null) {
                Set<BatchFuncRunParam> group =
                    groupByQueryKey.computeIfAbsent(queryKey, k -> new HashSet<>(params.size()));
                group.add(param);
            }
        }

        Map<BatchFuncRunParam, Object> result = new HashMap<>(params.size());
        for (Map.Entry<BatchQueryKey, Set<BatchFuncRunParam>> entry : groupByQueryKey.entrySet()) {
            BatchQueryForGetRelationOrg query = new BatchQueryForGetRelationOrg(entry.getKey(), entry.getValue(), context);
            result.putAll(query.query());
        }
        return result;
    }

    /**
     * Reads the first four arguments by position and casts them, so a call with wrong types fails
     * here. A call with fewer than four arguments gets no key and is left to the function itself,
     * which refuses it. The include-self flag defaults to false unless a fifth argument is a
     * Boolean.
     */
    private BatchQueryKey createQueryKey(BatchFuncRunParam param) {
        if (param.getFuncParamVals().length < 4) {
            return null;
        }
        Long orgId = (Long)param.getFuncParamVals()[0];
        String direction = (String)param.getFuncParamVals()[1];
        String fromViewType = (String)param.getFuncParamVals()[2];
        String toViewType = (String)param.getFuncParamVals()[3];
        boolean isIncludeFromOrgSelf = false;

        if (param.getFuncParamVals().length > 4 && param.getFuncParamVals()[4] instanceof Boolean) {
            isIncludeFromOrgSelf = (boolean)param.getFuncParamVals()[4];
        }
        return new BatchQueryKey(orgId, direction, fromViewType, toViewType, isIncludeFromOrgSelf);
    }

}
