package com.jalrolix.common.timer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * Timer wheel driven by its owner's loop: expireTimers() runs every due task on the calling
 * thread. Timers may be scheduled from any thread; they reach the wheel on the next expireTimers.
 */
public class HashedWheelTimer {
    private final NanoClock clock = new SystemNanoClock();
    private final long tickNanos;
    private final long startTime;
    private final List<Entry>[] wheel;
    private final int mask;
    private final Queue<Entry> pending = new ConcurrentLinkedQueue<>();
    private long lastTick;

    @SuppressWarnings("unchecked")
    public HashedWheelTimer(long tick, TimeUnit unit, int ticksPerWheel) {
        this.tickNanos = Math.max(1, unit.toNanos(tick));
        // ticksPerWheel is a power of two, so the bucket is the tick masked.
        this.wheel = new List[ticksPerWheel];
        for (int i = 0; i < ticksPerWheel; i++)
            wheel[i] = new ArrayList<>();
        this.mask = ticksPerWheel - 1;
        this.startTime = clock.nanoTime();
    }

    public Timer newBlankTimer() {
        return new Timer(this);
    }

    long nanoTime() {
        return clock.nanoTime();
    }

    void schedule(Timer timer, int generation, long deadline) {
        pending.add(new Entry(timer, generation, MathUtil.divWithRound(deadline - startTime, tickNanos)));
    }

    /**
     * Moves newly scheduled timers onto the wheel, then runs those whose tick has passed.
     */
    public void expireTimers() {
        long currentTick = MathUtil.divWithRound(clock.nanoTime() - startTime, tickNanos);
        Entry entry;
        while ((entry = pending.poll()) != null) {
            if (entry.tick <= lastTick)
                entry.tick = lastTick + 1;
            wheel[(int) (entry.tick & mask)].add(entry);
        }
        if (currentTick <= lastTick)
            return;
        List<Entry> due = new ArrayList<>();
        // After a full turn every bucket has been reached, so later ticks visit nothing new.
        long last = Math.min(currentTick, lastTick + wheel.length);
        for (long tick = lastTick + 1; tick <= last; tick++) {
            Iterator<Entry> it = wheel[(int) (tick & mask)].iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (e.tick <= currentTick) {
                    it.remove();
                    due.add(e);
                }
            }
        }
        lastTick = currentTick;
        for (Entry e : due) {
            try {
                e.timer.expire(e.generation);
            } catch (Exception ex) {
                Logger.error(ex, "Timer task failed");
            }
        }
    }

    private static final class Entry {
        final Timer timer;
        final int generation;
        long tick;

        Entry(Timer timer, int generation, long tick) {
            this.timer = timer;
            this.generation = generation;
            this.tick = tick;
        }
    }
}
