package com.jalrolix.imdb.transaction;

import io.trane.future.Future;
import io.trane.future.Promise;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Completes once the count of pending operations is back at zero and commit has been requested.
 */
final class CountDownPromise extends Promise<Void> {
    private AtomicInteger count;
    /**
     * Set by finish(), so a countDown that read the commit flag before commit() ran still
     * completes the promise.
     */
    private volatile boolean finishing;

    CountDownPromise() {
        count = new AtomicInteger(0);
    }

    void increaseCount() {
        count.incrementAndGet();
    }

    void countDown(final boolean isCommit) {
        // -1 marks the promise as already completed
        if (count.decrementAndGet() == 0 && (isCommit || finishing)) {
            if (count.compareAndSet(0, -1)) {
                this.setValue(null);
            }
        }
    }

    Future<Void> finish() {
        finishing = true;
        // Called from commit(). It completes at once if nothing is pending; otherwise the last
        // countDown(true) completes it.
        if (count.compareAndSet(0, -1)) {
            this.setValue(null);
        }
        return this;
    }
}
