// Stand-in for the platform: an expression function that can answer many calls at once.
package kd.bos.entity.function;

import java.util.Map;
import java.util.Set;

public interface BOSBatchFunction extends BOSUDFunction {
    Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params);
}
