// Stand-in for the platform: a sharding hint that holds for the current thread between set and close.
package kd.bos.xdb.hint;

public class ShardingHintContext {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    public void set() {
        CURRENT.set(this);
    }

    public void close() {
        CURRENT.remove();
    }
}
