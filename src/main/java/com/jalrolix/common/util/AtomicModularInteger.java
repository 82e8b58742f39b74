/*
 * A shared counter for cycling through indices. One AtomicInteger holds a raw value that keeps
 * increasing, and each read reduces it by a bound. The constructor picks a chooser once: a bitmask
 * for power-of-two bounds and the % operator otherwise. The public methods only delegate to that
 * chooser, so all threads share one atomic sequence.
 */
package com.jalrolix.common.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicModularInteger {

    private final AtomicInteger    counter;
    /**
     * Holds the bound minus one as a mask for the power-of-two chooser, or else the bound itself.
     */
    private final int              max;
    private final IntegerModularChooser chooser;

    public AtomicModularInteger(int max, int iterationOffset) {

        // A bound of 8 passes the single-bit test and stores mask 7, so raw 13 reads 13 & 7 = 5,
        // the same as 13 % 8. A bound of 0 takes the % path, where every read throws
        // ArithmeticException.
        if ((max & 0xffff_ffffl) > 0 && ((max & (max - 1)) == 0)) {
            this.max = max - 1;
            chooser = new PowerOfTwoChooser();
        } else {
            this.max = max;
            chooser = new GenericChooser();
        }

        // With offset 5 and bound 4, the first get returns 1.
        this.counter = new AtomicInteger(iterationOffset);
    }
    
    public AtomicModularInteger(int max) {
        this(max, 0);
    }
    
    private interface IntegerModularChooser {
        int get();
        int incrementAndGet();
        int getAndIncrement();
    }

    private final class PowerOfTwoChooser implements IntegerModularChooser {

        @Override
        public int get() {
            return (counter.get() & max);
        }

        @Override
        public int incrementAndGet() {
            return counter.incrementAndGet() & max;
        }

        @Override
        public int getAndIncrement() {
            return counter.getAndIncrement() & max;
        }
    }

    private final class GenericChooser implements IntegerModularChooser {

        @Override
        public int get() {
            return (counter.get() % max);
        }

        @Override
        public int incrementAndGet() {
            return counter.incrementAndGet() % max;
        }

        @Override
        public int getAndIncrement() {
            return counter.getAndIncrement() % max;
        }
    }

    public int get() {
        return chooser.get();
    }

    public int incrementAndGet() {
        return chooser.incrementAndGet();
    }

    public int getAndIncrement() {
        return chooser.getAndIncrement();
    }
}
