// Stand-in for the platform: a logger.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);
}
