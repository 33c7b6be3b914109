// Stand-in for the platform: a forward-only result of an ORM query.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
