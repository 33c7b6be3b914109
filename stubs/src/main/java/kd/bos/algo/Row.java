// Stand-in for the platform: one row of a query result, read by column alias.
package kd.bos.algo;

public interface Row {
    Object get(String alias);
}
