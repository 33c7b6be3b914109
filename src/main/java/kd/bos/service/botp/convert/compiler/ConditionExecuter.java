/*
 * Evaluates one compiled condition on a source row. The variable values are read through the
 * bound value function; before evaluation every call of a MulBasedata* function gets the row's
 * multi-select values from the MulbasedataParaManager. An empty condition passes every row.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.service.botp.convert.mulbasefunpara.MulbasedataParaManager;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * The expression is parsed once, in the constructor. execute gathers each variable's value into a
 * map, walks the parsed tree to prepare function calls, and then evaluates the expression against
 * the rule's expression context.
 */
public class ConditionExecuter {
    private final Expr expr;
    private final List<IVariableMode> vars;
    private final MulbasedataParaManager mulbasedataParaManager;
    private final CRExpressionContext expressionContext;
    private BiFunction<String, Row, Object> getValueFunc;

    ConditionExecuter(String expression, List<IVariableMode> vars, MulbasedataParaManager mulbasedataParaManager, CRExpressionContext expressionContext) {
        this.expr = StringUtils.isBlank(expression) ? null : ExprParser.parse(expression);
        this.vars = vars;
        this.mulbasedataParaManager = mulbasedataParaManager;
        this.expressionContext = expressionContext;
    }

    public void setGetValueFunc(BiFunction<String, Row, Object> getValueFunc) {
        this.getValueFunc = getValueFunc;
    }

    /**
     * A non-empty condition needs setGetValueFunc to have been called first, since every variable
     * is read through that function.
     */
    boolean execute(Row row) {
        if (this.expr == null) {
            return true;
        }
        Map<String, Object> values = new HashMap<>();
        for (IVariableMode var : this.vars) {
            // Each variable is cast to SourceFieldVariable; any other IVariableMode would throw
            // ClassCastException.
            String name = ((SourceFieldVariable) var).getVar();
            values.put(name, this.getValueFunc.apply(name, row));
        }
        // The row's "id" column is what the manager receives to find that row's multi-select
        // values.
        prepareFunCalls(this.expr, values, row.get("id"));
        // Only a Boolean true passes; a null or non-Boolean result fails the row.
        return Boolean.TRUE.equals(this.expr.eval(values, this.expressionContext));
    }

    private void prepareFunCalls(Expr node, Map<String, Object> values, Object rowId) {
        // The walk visits the root first and then each child depth first, so calls nested inside
        // other calls are reached too; every node gets the same values map and row id.
        this.mulbasedataParaManager.getCollection(values, this.vars, rowId, node);
        for (Expr child : node.getChildren()) {
            prepareFunCalls(child, values, rowId);
        }
    }
}
