/*
 * One compiled data condition of a rule. A row passes when the expression, grid-filter and
 * custom-expression executers all pass; the rule's conditions carry only the expression, so the
 * other two pass every row. Rows come either as loaded source rows (values read through the
 * executers' bound value functions) or as query rows (values read by alias).
 */
package kd.bos.service.botp.convert.compiler;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.service.botp.convert.mulbasefunpara.MulbasedataParaManager;
import kd.bos.service.botp.convert.var.IVariableMode;

/**
 * Three ConditionExecuters share the same variables, multi-select manager and expression context,
 * but only the first receives the rule's expression; the other two are built without one and so
 * pass. executeCondition with query rows binds all three to read by alias and runs them in turn.
 * buildFailMessage gives the same message whatever row or properties it is given.
 */
public class CRConditionCompiler {
    private final String expression;
    private final ConditionExecuter expressionExecuter;
    private final ConditionExecuter gridFilterExecuter;
    private final ConditionExecuter custExpressionExecuter;

    CRConditionCompiler(String expression, List<IVariableMode> vars, MulbasedataParaManager mulbasedataParaManager, CRExpressionContext expressionContext) {
        // A null expression is kept as an empty string, so the fail message and getFullExpression
        // never show null.
        this.expression = expression == null ? "" : expression;
        this.expressionExecuter = new ConditionExecuter(expression, vars, mulbasedataParaManager, expressionContext);
        // Built with no expression, these executers pass every row in execute.
        this.gridFilterExecuter = new ConditionExecuter(null, vars, mulbasedataParaManager, expressionContext);
        this.custExpressionExecuter = new ConditionExecuter(null, vars, mulbasedataParaManager, expressionContext);
    }

    public ConditionExecuter getExpressionExecuter() {
        return expressionExecuter;
    }

    public ConditionExecuter getGridFilterExecuter() {
        return gridFilterExecuter;
    }

    public ConditionExecuter getCustExpressionExecuter() {
        return custExpressionExecuter;
    }

    public String getFullExpression() {
        return expression;
    }

    public boolean executeCondition(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return execute(sourceRow);
    }

    public boolean executeCondition(Map<String, String> fldAlias, Row row) {
        for (ConditionExecuter executer : new ConditionExecuter[] {expressionExecuter, gridFilterExecuter, custExpressionExecuter}) {
            // The value function is rebound on every call, so the alias map of the latest call is
            // the one used; each variable name is looked up in fldAlias and the row is read by
            // that alias.
            executer.setGetValueFunc((var, r) -> r.get(fldAlias.get(var)));
        }
        return execute(row);
    }

    private boolean execute(Row row) {
        // The && order stops at the first executer that fails, so the later ones are not
        // evaluated.
        return expressionExecuter.execute(row) && gridFilterExecuter.execute(row) && custExpressionExecuter.execute(row);
    }

    public String buildFailMessage(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, boolean outFormula) {
        return buildFailMessage(outFormula);
    }

    public String buildFailMessage(Map<String, String> fldAlias, Row row, boolean outFormula) {
        return buildFailMessage(outFormula);
    }

    private String buildFailMessage(boolean outFormula) {
        String message = ResManager.loadKDString("不符合转换规则的数据筛选条件", "CRConditionCompiler_0", "bos-mservice-botp");
        // With outFormula the expression follows a full-width colon; for example, "qty > 0" gives
        // the message, then "：qty > 0".
        return outFormula ? message + "：" + expression : message;
    }
}
