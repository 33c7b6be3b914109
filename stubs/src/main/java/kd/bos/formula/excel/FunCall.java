// Stand-in for the platform: a function call node; registered functions first, then the built-in MulBasedata* ones.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

public class FunCall implements Expr {
    private final String name;
    private final List<Expr> params;

    public FunCall(String name, List<Expr> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<Expr> getChildren() {
        return params;
    }

    /** The argument values of this call. */
    public Object[] evalParams(Map<String, Object> vars, ExpressionContext context) {
        Object[] args = new Object[params.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = params.get(i).eval(vars, context);
        }
        return args;
    }

    @Override
    public Object eval(Map<String, Object> vars, ExpressionContext context) {
        Object[] args = evalParams(vars, context);
        BOSUDFunction function = context == null ? null : context.getFunction(name);
        if (function != null) {
            return function.call(args);
        }
        switch (name) {
            case "MulBasedataIsNull":
                return numbers(args[0]).isEmpty();
            case "MulBasedataNotNull":
                return !numbers(args[0]).isEmpty();
            case "MulBasedataInclude":
                return numbers(args[0]).contains(String.valueOf(args[1]));
            case "MulBasedataNotInclude":
                return !numbers(args[0]).contains(String.valueOf(args[1]));
            default:
                throw new IllegalArgumentException("unknown function: " + name);
        }
    }

    /** The basedata numbers of a multi-select value: a collection of items holding fbasedataid, or one number. */
    private static List<String> numbers(Object value) {
        List<String> numbers = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                numbers.add(String.valueOf(((DynamicObject) ((DynamicObject) item).get("fbasedataid")).get("number")));
            }
        } else if (value != null) {
            numbers.add(value.toString());
        }
        return numbers;
    }
}
