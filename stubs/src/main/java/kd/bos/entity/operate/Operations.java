// Stand-in for the platform: the operations configured for an entity.
package kd.bos.entity.operate;

public class Operations {
    /** The delete operation key configured; none is, so callers use their default. */
    public String getDelete() {
        return null;
    }
}
