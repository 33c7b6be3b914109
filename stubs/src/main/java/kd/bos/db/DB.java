// Stand-in for the platform: database facts; sharded tables are those the sharding hinter knows.
package kd.bos.db;

import kd.bos.orm.dataentity.ShardingHinter;

public class DB {
    public static boolean isDatabaseSharded(String table) {
        return ShardingHinter.isSharding(table);
    }
}
