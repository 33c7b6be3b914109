// Stand-in for the platform: a user-defined expression function.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {
    String getName();

    BOSUDFunction getInstance(ExpressionContext context);

    Object call(Object... args);
}
