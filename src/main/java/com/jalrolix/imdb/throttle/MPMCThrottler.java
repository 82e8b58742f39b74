/*
 * Token pool on a lock-free multi-producer multi-consumer queue. acquire polls in a loop and parks
 * for about 100 ns between empty tries instead of blocking, and release puts a token back. The
 * queue starts empty, so tokens must be released into it before acquire can return.
 */
package com.jalrolix.imdb.throttle;

import java.util.concurrent.locks.LockSupport;

import org.jctools.queues.MpmcArrayQueue;
import org.pmw.tinylog.Logger;

public class MPMCThrottler<T> extends Throttler<T> {
    private final MpmcArrayQueue<T> queue;
    private static final int DEFAULT_QUEUE_SIZE = 256;
    private static final long PARK_PERIOD_NANOSECONDS = 100L;
    private final int size;

    public MPMCThrottler() {
        this(DEFAULT_QUEUE_SIZE);
    }

    public MPMCThrottler(final int size) {
        this.size = size;
        // The queue takes no capacity below 2; a larger queue holds the same tokens.
        queue = new MpmcArrayQueue<>(Math.max(2, size));
    }

    @Override
    public T acquire() throws Exception {
        long start = System.nanoTime();
        T item;
        while ((item = queue.poll()) == null) {
            LockSupport.parkNanos(PARK_PERIOD_NANOSECONDS);

            // Once 60 seconds have passed since the call began, every further empty poll logs this
            // warning again.
            if (System.nanoTime() - start > 60_000_000_000L) {
                Logger.warn("Wait for more than 1 minutes - might be some tokens are lost");
            }
        }

        return item;
    }


    @Override
    public void release(T value) {
        queue.offer(value);
    }

    @Override
    public int capacity() {
        return size;
    }
}
