// Stand-in for the platform: a sharding hint that holds for the current thread between set and close.
package kd.bos.xdb.hint;

public class ShardingHintContext {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String table;
    private final Object[] ids;

    public ShardingHintContext(String table, Object[] ids) {
        this.table = table;
        this.ids = ids;
    }

    public static ShardingHintContext current() {
        return CURRENT.get();
    }

    public String getTable() {
        return table;
    }

    public Object[] getIds() {
        return ids;
    }

    public void set() {
        CURRENT.set(this);
    }

    public void close() {
        CURRENT.remove();
    }
}
