// Stand-in for the platform: the expression context of a conversion, with the conversion option.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.formula.ExpressionContext;

public class CRExpressionContext extends ExpressionContext {
    private final OperateOption option;

    public CRExpressionContext(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
