// Stand-in for the platform: a named thread pool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    <T> Future<T> submit(Callable<T> task);

    void execute(Runnable command);
}
