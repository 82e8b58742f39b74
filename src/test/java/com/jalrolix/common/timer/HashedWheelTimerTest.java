/*
 * Tests a hashed wheel timer whose expiry the test drives by hand through expireTimers. A task
 * must fire once after its delay and no sooner. Cancelling a timer, or rescheduling it, must keep
 * the earlier task from ever running.
 */
package com.jalrolix.common.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HashedWheelTimerTest {

    /**
     * Calls expireTimers about once a millisecond until the given wall-clock time has passed, so
     * timers expire only inside these calls.
     */
    private static void drive(HashedWheelTimer wheel, long millis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            wheel.expireTimers();
            Thread.sleep(1);
        }
    }

    @Test
    void runsTaskOnceAfterItsDelay() throws InterruptedException {
        // A 1 ms tick with 8 slots means a 30 ms delay is more than one turn of the wheel. The
        // check after 10 ms shows the task does not fire when its slot first comes round.
        HashedWheelTimer wheel = new HashedWheelTimer(1, TimeUnit.MILLISECONDS, 8);
        Timer timer = wheel.newBlankTimer();
        AtomicInteger runs = new AtomicInteger();
        timer.rescheduleTimeout(30, TimeUnit.MILLISECONDS, t -> runs.incrementAndGet());
        assertTrue(timer.isActive());

        drive(wheel, 10);
        assertEquals(0, runs.get());
        drive(wheel, 100);
        assertEquals(1, runs.get());
        assertFalse(timer.isActive());
    }

    @Test
    void cancelledOrRescheduledTaskDoesNotRunEarly() throws InterruptedException {
        HashedWheelTimer wheel = new HashedWheelTimer(1, TimeUnit.MILLISECONDS, 8);
        Timer cancelled = wheel.newBlankTimer();
        Timer moved = wheel.newBlankTimer();
        AtomicInteger runs = new AtomicInteger();
        cancelled.rescheduleTimeout(10, TimeUnit.MILLISECONDS, t -> runs.incrementAndGet());
        moved.rescheduleTimeout(10, TimeUnit.MILLISECONDS, t -> runs.addAndGet(100));
        cancelled.cancel();
        // Rescheduling replaces the 10 ms task with one 10 s away, so neither task runs within the
        // 60 ms drive and the timer stays active.
        moved.rescheduleTimeout(10, TimeUnit.SECONDS, t -> runs.addAndGet(100));

        drive(wheel, 60);
        assertEquals(0, runs.get());
        assertFalse(cancelled.isActive());
        assertTrue(moved.isActive());
    }
}
