// Stand-in for the platform: hooks that the operation pipeline calls around a bill operation.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IEntityLifecycleFacade {
    FacadeResult afterInitialize(Map<String, Object> params);

    default FacadeResult afterPreparePropertys(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeExecuteOperate(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterExecuteOperate(Map<String, Object> params) {
        return null;
    }

    FacadeResult callOperation(Map<String, Object> params);

    default FacadeResult afterCommit(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterRollback(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterRelease() {
        return null;
    }
}
