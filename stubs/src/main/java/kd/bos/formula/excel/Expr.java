// Stand-in for the platform: a node of a parsed expression.
package kd.bos.formula.excel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;

public interface Expr {
    /** The value of this node for the given variable values; functions are found in the context. */
    Object eval(Map<String, Object> vars, ExpressionContext context);

    default List<Expr> getChildren() {
        return Collections.emptyList();
    }
}
