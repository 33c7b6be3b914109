// Stand-in for the platform: runs bill operations on the in-memory store (save, delete, submit, audit).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        BusinessDataWriter.save(dataEntities);
        OperationResult result = new OperationResult();
        Arrays.stream(dataEntities).forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
        return result;
    }

    /** delete removes the bills; submit and audit set billstatus to B and C; any other key only loads them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] bills = BusinessDataReader.load(ids, type);
        if ("delete".equals(operationKey)) {
            BusinessDataWriter.delete(type, ids);
        } else if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "submit".equals(operationKey) ? "B" : "C");
            }
            BusinessDataWriter.save(bills);
        }
        OperationResult result = new OperationResult();
        Arrays.stream(bills).forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
        return result;
    }
}
