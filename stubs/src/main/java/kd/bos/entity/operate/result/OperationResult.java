// Stand-in for the platform: the result of an operation: its messages and the ids it succeeded on.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
