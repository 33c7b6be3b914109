/*
 * Maps a source field, or a formula over source fields, onto a target field. With FieldSumType
 * First the first source row gives the value; with Sum the values of all source rows are added.
 * Formulas run in the rule's expression context; the pre-call pass collects the calls of batch
 * functions over all rows, runs each function's batchCall once and stores the results there.
 */
package kd.bos.service.botp.convert.mapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BOSBatchFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.FunCall;

/**
 * Fields stay null until init is called, and every method below reads them, so an instance is used
 * only after init.
 */
public class MappingField implements IMappingField {
    private FieldMapItem fieldMap;
    private DynamicProperty targetProperty;
    private Expr expr;
    private CRExpressionContext context;

    public MappingField init(FieldMapItem fieldMap, DynamicProperty targetProperty, Expr expr, CRExpressionContext context) {
        this.fieldMap = fieldMap;
        this.targetProperty = targetProperty;
        this.expr = expr;
        this.context = context;
        return this;
    }

    public FieldMapItem getFieldMap() {
        return fieldMap;
    }

    @Override
    public DynamicProperty getTargetProperty() {
        return targetProperty;
    }

    @Override
    public FieldSumType getFieldSumType() {
        return fieldMap.getFieldSumType();
    }

    /**
     * With First this keeps at most the first row (three rows give subList(0, 1), an empty list
     * gives no rows); any other sum type keeps all rows, so calcMapValue and batchPreCall read the
     * same rows.
     */
    private List<DynamicObject> rowsToRead(List<DynamicObject> sourceRows) {
        return getFieldSumType() == FieldSumType.First ? sourceRows.subList(0, Math.min(1, sourceRows.size())) : sourceRows;
    }

    public Object calcMapValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        Object result = null;
        for (DynamicObject row : rowsToRead(sourceRows)) {
            // Without a formula the value is read straight through the property stored under the
            // map's source field key, so that key must be present in fldProperties.
            Object value = expr == null ? fldProperties.get(fieldMap.getSourceFieldKey()).getValue(row)
                    : expr.eval(values(fldProperties, row), context);
            // For any type but Sum the last row read wins, which under First is the only row.
            if (getFieldSumType() != FieldSumType.Sum) {
                result = value;
            } else if (value != null) {
                // Each value goes through its string form into a BigDecimal and null values are
                // skipped, so 2 and 3.5 give 5.5, while rows that are all null leave the result
                // null.
                result = result == null ? new BigDecimal(value.toString()) : ((BigDecimal) result).add(new BigDecimal(value.toString()));
            }
        }
        return result;
    }

    /**
     * Only the formula's own variables are bound; a variable without a source property is bound to
     * null rather than failing.
     */
    private Map<String, Object> values(Map<String, DynamicProperty> fldProperties, DynamicObject row) {
        Map<String, Object> values = new HashMap<>();
        for (String var : ExprParser.getVariables(expr)) {
            DynamicProperty prop = fldProperties.get(var);
            values.put(var, prop == null ? null : prop.getValue(row));
        }
        return values;
    }

    @Override
    public void batchPreCall(Map<String, DynamicProperty> fldProperties, List<List<DynamicObject>> sourceRowsOfTargets) {
        if (expr == null) {
            return;
        }
        // Calls are grouped by function name so that each batch function is run once over the
        // parameters of every row of every target.
        Map<String, Set<BatchFuncRunParam>> calls = new HashMap<>();
        for (List<DynamicObject> sourceRows : sourceRowsOfTargets) {
            for (DynamicObject row : rowsToRead(sourceRows)) {
                collectBatchCalls(expr, values(fldProperties, row), calls);
            }
        }
        calls.forEach((name, params) -> context.putBatchRunResults(((BOSBatchFunction) context.getFunction(name)).batchCall(params)));
    }

    /**
     * The walk goes on into the children of a batch call as well, so nested batch calls are
     * collected too; each call's parameters are evaluated with the current row's values.
     */
    private void collectBatchCalls(Expr node, Map<String, Object> values, Map<String, Set<BatchFuncRunParam>> calls) {
        if (node instanceof FunCall && context.getFunction(((FunCall) node).getName()) instanceof BOSBatchFunction) {
            String name = ((FunCall) node).getName();
            calls.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(new BatchFuncRunParam(name, ((FunCall) node).evalParams(values, context)));
        }
        for (Expr child : node.getChildren()) {
            collectBatchCalls(child, values, calls);
        }
    }
}
