/*
 * Bounded token pool on an ArrayBlockingQueue: acquire blocks the caller until a token is present,
 * and release hands one back. The queue starts empty, so tokens must be released into it before
 * any acquire can return.
 */
package com.jalrolix.imdb.throttle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class BlockingThrottler<T> extends Throttler<T> {
    private final BlockingQueue<T> queue;
    private final static int DEFAULT_QUEUE_SIZE = 256;
    private final int size;

    public BlockingThrottler() {
        this(DEFAULT_QUEUE_SIZE);
    }

    public BlockingThrottler(final int size) {
        this.size = size;
        queue = new ArrayBlockingQueue<>(size);
    }

    @Override
    public T acquire() throws Exception {
        return queue.take();
    }

    @Override
    public void release(T value) {
        // When the queue already holds size tokens, offer returns false and the token is dropped.
        queue.offer(value);
    }

    @Override
    public int capacity() {
        return size;
    }
}
