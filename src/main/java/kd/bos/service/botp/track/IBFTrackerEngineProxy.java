/*
 * The write-back tracking engine of one bill operation, called by the operation's lifecycle hooks.
 */
package kd.bos.service.botp.track;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IBFTrackerEngineProxy {
    void init(MainEntityType mainType, BFTrackerOpType opType, Map<String, Object> operateMetaMap, OperateOption option);

    void preparePropertys(Object[] ids, List<String> fieldKeys);

    void execute(DynamicObject[] objs);

    void saveBeforeTrans();

    void saveBeginTrans();

    void saveTrans();

    void saveAfterTrans();

    void saveFinally();

    void rollbackSave();

    void release();
}
