/*
 * Runs background tasks on one shared pool of four daemon threads and logs any runtime failure
 * instead of letting it reach the caller.
 */
package kd.ai.chatbi.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The app's pool for background work.
 */
public class CBIThreadUtils {

    private static final Log LOGGER = LogFactory.getLog(CBIThreadUtils.class);
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * A fixed pool queues extra tasks without bound. Daemon threads do not keep the JVM alive, so
     * queued or running work can be lost at shutdown; the counter gives each thread a distinct
     * name.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "cbi-thread-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task on another thread; a failure is only logged.
     */
    public static void execute(Runnable task) {
        POOL.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("background task failed", e);
            }
        });
    }
}
