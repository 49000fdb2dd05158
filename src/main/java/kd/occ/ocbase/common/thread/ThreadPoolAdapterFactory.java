package kd.occ.ocbase.common.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes thread pools; the queue is unbounded, so a pool of core 0 and max 1 runs its tasks one
 * after another on a single thread.
 */
public class ThreadPoolAdapterFactory {

    public static IThreadPoolAdapter create(String app, String name, int core, int max, boolean daemon) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(daemon);
                    return thread;
                });
        return (task, taskName) -> executor.execute(task);
    }
}
