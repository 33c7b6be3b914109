/*
 * The base of the project's expression functions: holds the conversion's expression context an
 * instance is bound to (null for an unbound instance).
 */
package kd.bos.service.botp.convert.func;

import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

public abstract class AbstractBOTPFuncImpl implements BOSUDFunction {
    private ExpressionContext context;

    public AbstractBOTPFuncImpl() {
    }

    public AbstractBOTPFuncImpl(ExpressionContext context) {
        this.context = context;
    }

    public CRExpressionContext getContext() {
        return (CRExpressionContext) context;
    }
}
