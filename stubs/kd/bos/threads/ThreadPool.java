// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A pool of daemon worker threads. */
public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool() {
        this("pool", 1);
    }
    ThreadPool(String name, int size) {
        executor = Executors.newFixedThreadPool(Math.max(1, size), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
    public <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task) { return executor.submit(task); }
}
