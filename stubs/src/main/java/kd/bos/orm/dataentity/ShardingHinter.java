// Stand-in for the platform: sharding hints for queries over sharded tables.
package kd.bos.orm.dataentity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

public class ShardingHinter {
    private static final Set<String> SHARDED_TABLES = ConcurrentHashMap.newKeySet();

    public static void setSharding(String tableName) {
        SHARDED_TABLES.add(tableName);
    }

    public static boolean isSharding(String tableName) {
        return SHARDED_TABLES.contains(tableName);
    }

    public static ShardingHintContext tryHint(IDataEntityType type, Object[] ids) {
        return isSharding(type.getAlias()) ? new ShardingHintContext() : null;
    }
}
