// Stand-in for the platform: the context of an expression run: registered functions and stored batch results.
package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;

public class ExpressionContext {
    private static final Map<String, BOSUDFunction> FUNCTIONS = new ConcurrentHashMap<>();
    private final Map<BatchFuncRunParam, Object> batchRunResults = new HashMap<>();

    /** Makes a function callable by its name in every expression. */
    public static void registerFunction(BOSUDFunction function) {
        FUNCTIONS.put(function.getName(), function);
    }

    /** A new instance of the named function bound to this context, or null when none is registered. */
    public BOSUDFunction getFunction(String name) {
        BOSUDFunction function = FUNCTIONS.get(name);
        return function == null ? null : function.getInstance(this);
    }

    public synchronized void putBatchRunResults(Map<BatchFuncRunParam, Object> results) {
        batchRunResults.putAll(results);
    }

    public synchronized boolean tryGetBatchRunResult(BatchFuncRunParam param, OutValue<Object> value) {
        if (!batchRunResults.containsKey(param)) {
            return false;
        }
        value.set(batchRunResults.get(param));
        return true;
    }
}
