/*
 * The same modular counter as the int version, but the raw value is an AtomicLong, so it runs much
 * longer before wrapping. Results are long yet stay below the int bound. Construction fixes the
 * chooser (mask or %), and all reads go through it.
 */
package com.jalrolix.common.util;

import java.util.concurrent.atomic.AtomicLong;

public final class AtomicModularLong {
    private final AtomicLong    counter;
    private final int           max;
    private final LongModularChooser chooser;

    public AtomicModularLong(int max, int iterationOffset) {

        // Only positive single-bit bounds get the mask; zero and negative bounds go to %. For
        // example, with bound 6, raw 14 reads 14 % 6 = 2.
        if (max > 0 && ((max & (max - 1)) == 0)) {
            this.max = max - 1;
            chooser = new PowerOfTwoChooser();
        } else {
            this.max = max;
            chooser = new GenericChooser();
        }

        // The int offset widens to the long start value.
        this.counter = new AtomicLong(iterationOffset);
    }

    public AtomicModularLong(int max) {
        this(max, 0);
    }

    private interface LongModularChooser {
        long get();

        long incrementAndGet();

        long getAndIncrement();
    }

    private final class PowerOfTwoChooser implements LongModularChooser {

        @Override
        public long get() {
            return counter.get() & max;
        }

        @Override
        public long incrementAndGet() {
            return counter.incrementAndGet() & max;
        }

        @Override
        public long getAndIncrement() {
            return counter.getAndIncrement() & max;
        }
    }

    /**
     * Used for bounds that are not a power of two; a zero bound makes each read throw
     * ArithmeticException.
     */
    private final class GenericChooser implements LongModularChooser {

        @Override
        public long get() {
            return counter.get() % max;
        }

        @Override
        public long incrementAndGet() {
            return counter.incrementAndGet() % max;
        }

        @Override
        public long getAndIncrement() {
            return counter.getAndIncrement() % max;
        }
    }

    public long get() {
        return chooser.get();
    }

    public long incrementAndGet() {
        return chooser.incrementAndGet();
    }

    public long getAndIncrement() {
        return chooser.getAndIncrement();
    }
}
