// Stand-in for the platform: creates thread pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Wraps a fixed executor of daemon threads, each given the pool's name.
 */
public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int threadCount) {
        ExecutorService executor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        return new ThreadPool() {
            public <T> Future<T> submit(Callable<T> task) {
                return executor.submit(task);
            }

            public void execute(Runnable command) {
                executor.execute(command);
            }
        };
    }
}
