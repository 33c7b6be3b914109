// Stand-in for the platform: the metadata registry that the host (or a test) fills.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.Operations;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Operations> OPERATIONS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> OPERATE_METAS = new ConcurrentHashMap<>();
    private static final List<String> TABLES = new ArrayList<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static IDataEntityType getDataEntityType(String entityNumber) {
        return TYPES.get(entityNumber);
    }

    public static Operations getDataEntityOperations(String entityNumber) {
        return OPERATIONS.computeIfAbsent(entityNumber, k -> new Operations());
    }

    /** The metadata of one operation of an entity (key, name, type, parameter, opbiz rules). */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        return OPERATE_METAS.get(entityNumber + "." + operationKey);
    }

    public static void registerOperate(String entityNumber, Map<String, Object> operateMeta) {
        OPERATE_METAS.put(entityNumber + "." + operateMeta.get("key"), operateMeta);
    }

    /** The id of the physical table of one entity of a bill type; equal arguments give equal ids. */
    public static synchronized Long getTableId(String entityNumber, String entityKey) {
        String table = entityNumber + "." + entityKey;
        if (!TABLES.contains(table)) {
            TABLES.add(table);
        }
        return (long) TABLES.indexOf(table) + 1;
    }

    /** The entity number and entity key of a table id. */
    public static synchronized String[] getTableDefine(Long tableId) {
        return TABLES.get(tableId.intValue() - 1).split("\\.");
    }
}
