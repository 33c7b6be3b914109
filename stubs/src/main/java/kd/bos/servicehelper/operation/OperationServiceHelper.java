// Stand-in for the platform: runs bill operations on the in-memory store (save, delete, submit, audit).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;

public class OperationServiceHelper {
    /** Stores the bills; a bill that leaves an entry its type requires without rows is refused. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            // Only the must-input entry check runs; the platform's other save validations and
            // operation plugins are skipped in this stub.
            String emptyEntry = emptyMustInputEntry(obj);
            if (emptyEntry == null) {
                BusinessDataWriter.save(new DynamicObject[] {obj});
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setPkValue(obj.getPkValue());
                info.setMessage("Entry " + emptyEntry + " requires at least one row.");
                result.getAllErrorInfo().add(info);
            }
        }
        return result;
    }

    private static String emptyMustInputEntry(DynamicObject bill) {
        for (IDataEntityProperty prop : bill.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp && ((EntryType) ((EntryProp) prop).getItemType()).isMustIuput()
                    && bill.getDynamicObjectCollection(prop).isEmpty()) {
                return prop.getName();
            }
        }
        return null;
    }

    /** delete removes the bills; submit and audit set billstatus to B and C; any other key only loads them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] bills = BusinessDataReader.load(ids, type);
        // No validators or operation plugins run in this stub, unlike the platform, so bill status
        // is not checked before a delete, submit or audit.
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
