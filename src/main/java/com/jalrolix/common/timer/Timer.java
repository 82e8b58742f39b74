package com.jalrolix.common.timer;

import java.util.concurrent.TimeUnit;

/**
 * One slot of a {@link HashedWheelTimer}. It can be rescheduled and cancelled from any thread; its
 * task runs on the thread that drives the wheel.
 */
public final class Timer {
    private final HashedWheelTimer wheel;
    private Task task;
    private long deadline;
    private int generation;

    Timer(HashedWheelTimer wheel) {
        this.wheel = wheel;
    }

    /**
     * Cancels any pending run, then schedules the task to run once after the delay.
     */
    public synchronized void rescheduleTimeout(long delay, TimeUnit unit, Task task) {
        this.task = task;
        this.deadline = wheel.nanoTime() + unit.toNanos(delay);
        wheel.schedule(this, ++generation, deadline);
    }

    public synchronized void cancel() {
        task = null;
        generation++;
    }

    public synchronized boolean isActive() {
        return task != null;
    }

    /**
     * Runs the task if the wheel entry of that generation is still the pending one.
     */
    void expire(int entryGeneration) {
        Task toRun;
        synchronized (this) {
            if (entryGeneration != generation || task == null)
                return;
            toRun = task;
            task = null;
        }
        toRun.run(this);
    }
}
