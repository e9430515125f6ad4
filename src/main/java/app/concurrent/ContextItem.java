/*
 * Wraps one process-wide cached thread pool behind a static execute, so no caller creates or shuts
 * down executors. The private constructor keeps the class from being instantiated.
 */
package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs small tasks on a shared background pool, so callers can hand off work (such as notifying
 * listeners) without running it on their own thread or inside their locks.
 */
public final class ContextItem {
    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so tasks may run at
     * the same time and in no fixed order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Numbers threads from 1 across the whole process, e.g. context-item-1, then
            // context-item-2.
            Thread thread = new Thread(runnable, "context-item-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    private ContextItem() {
    }

    /** Queues the task to run on a background thread. */
    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
