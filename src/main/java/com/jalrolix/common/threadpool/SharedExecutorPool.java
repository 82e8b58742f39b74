package com.jalrolix.common.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes executors whose worker threads are daemons named after the pool, so a client never keeps
 * the JVM alive by itself.
 */
public final class SharedExecutorPool {
    public static final SharedExecutorPool SHARED = new SharedExecutorPool("imdb-shared");
    public static final SharedExecutorPool SHARED_FOR_CLUSTER = new SharedExecutorPool("imdb-cluster");

    private final String name;
    private final AtomicInteger threadCount = new AtomicInteger();

    private SharedExecutorPool(String name) {
        this.name = name;
    }

    /**
     * At most maxConcurrency tasks run at once and at most maxQueuedTasks wait; more are rejected.
     */
    public ExecutorService newExecutor(int maxConcurrency, int maxQueuedTasks) {
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, name + "-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxConcurrency, maxConcurrency, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(maxQueuedTasks), factory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
