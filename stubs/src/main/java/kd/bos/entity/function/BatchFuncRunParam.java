// Stand-in for the platform: one call of a function: its name and argument values.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.Objects;

public class BatchFuncRunParam {
    private final String funcName;
    private final Object[] funcParamVals;

    public BatchFuncRunParam(String funcName, Object... funcParamVals) {
        this.funcName = funcName;
        this.funcParamVals = funcParamVals;
    }

    public Object[] getFuncParamVals() {
        return funcParamVals;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BatchFuncRunParam && Objects.equals(funcName, ((BatchFuncRunParam) obj).funcName)
                && Arrays.deepEquals(funcParamVals, ((BatchFuncRunParam) obj).funcParamVals);
    }

    @Override
    public int hashCode() {
        return Objects.hash(funcName, Arrays.deepHashCode(funcParamVals));
    }
}
