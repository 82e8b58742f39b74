/*
 * Event loop that drives network connections. Each pass fires expired wheel timers, runs tasks
 * that other threads queued, then selects ready connections and lets each one process its events.
 * One variant loops on its own thread, which may be pinned to cores; the other runs one pass per
 * executor submission and then resubmits itself. Both variants share a bounded pool of byte
 * buffers, a task queue that many threads may fill but only the loop thread drains, and a hashed
 * wheel timer whose tick equals the selector timeout. Work from other threads, such as cluster
 * updates, reaches the loop thread through execute.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.net.AbstractSelector;
import com.jalrolix.common.os.Proc;
import com.jalrolix.common.timer.HashedWheelTimer;
import com.jalrolix.common.timer.Timer;
import com.jalrolix.common.util.BitUtil;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Host;

import java.io.Closeable;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.openhft.chronicle.bytes.Bytes;

import org.jctools.queues.MpscLinkedQueue;

public abstract class Reactor implements Runnable, Closeable {
    static final BytesHelper bytesHelper = BytesHelper.newBytesHelper(Configuration.NATIVE);
    private final ReactorManager reactorManager;
    private final int id;
    final AbstractSelector selector;
    final Queue<Runnable> pendingTasks;
    private final HashedWheelTimer wheelTimer;

    volatile boolean alive;
    volatile Thread thread;
    private final Queue<Bytes> bufferQueue; // bufferQueue to re-use bytes.

    /**
     * A null executor selects the dedicated-thread variant, which honours coreMask; when an
     * executor is given, the mask is ignored.
     */
    static Reactor createReactor(ReactorManager reactorManager, int id, ClientConfig config, ExecutorService executorService, long coreMask) {
        if (executorService == null) {
            return new ThreadReactor(reactorManager, id, config, coreMask);
        } else return new ExecutorReactor(reactorManager, id, config, executorService);
    }

    // region INITIALIZE REACTOR
    private Reactor(ReactorManager reactorManager, int id, ClientConfig config) throws ClientException {
        this.reactorManager = reactorManager;
        this.id = id;

        try {
            this.selector = AbstractSelector.create(Configuration.REACTOR_SELECTOR_POLL, Configuration.NATIVE);
        } catch (IOException ex) {
            throw new ClientException(ex);
        }

        // asyncThreshold also sets the capacity of the buffer pool, and ArrayBlockingQueue rejects
        // a capacity below one, so it must be at least 1.
        this.pendingTasks = createTaskQueue(config.asyncThreshold);
        this.bufferQueue = createBufferQueue(config.asyncThreshold);
        // The wheel size is asyncThreshold rounded up to a power of two, or 2 when the threshold
        // is below 2; for example, 100 gives 128 ticks and 1 gives 2.
        int ticksPerWheel = 2;
        if (config.asyncThreshold >= 2)
            ticksPerWheel = BitUtil.findNextPositivePowerOfTwo(config.asyncThreshold);
        // Each tick lasts one selector timeout, so timers expire at that granularity when runOnce
        // calls expireTimers.
        this.wheelTimer = new HashedWheelTimer(Configuration.REACTOR_SELECTOR_TIMEOUT, TimeUnit.MILLISECONDS, ticksPerWheel);
        this.alive = true;
    }

    public static AtomicInteger CURRENT_REACTOR_COUNT = new AtomicInteger(2);

    /**
     * Pooled buffers move between the threads that run this reactor and its requests, so the
     * library's single-thread check is off for them.
     */
    private Bytes createByteBuffer(int size) {
        Bytes buffer = bytesHelper.createByteBuffer(size);
        buffer.singleThreadedCheckDisabled(true);
        return buffer;
    }

    /**
     * Reuses a pooled buffer when one is available and clears it so no earlier contents are read;
     * otherwise it allocates a new buffer of BUFFER_SIZE.
     */
    Bytes acquireBuffer() {
        Bytes buffer = bufferQueue.poll();
        if (buffer == null) {
            buffer = createByteBuffer(Configuration.BUFFER_SIZE);
        } else {
            buffer.clear();
        }
        return buffer;
    }

    /**
     * Returns false for null or when the pool already holds asyncThreshold buffers; in that case
     * the buffer is not pooled.
     */
    boolean releaseBuffer(Bytes buffer) {
        if (buffer == null) return false;
        return bufferQueue.offer(buffer);
    }

    private ArrayBlockingQueue<Bytes> createBufferQueue(int size) {
        return new ArrayBlockingQueue<>(size);
    }

    private Queue<Runnable> createTaskQueue(int size) {
        // The returned queue is unbounded and lock-free for many producers and a single consumer,
        // which is why only the loop thread drains it.
        return MpscLinkedQueue.newMpscLinkedQueue();
    }
    // endregion

    public Thread getThread() {
        // Null until a pass has started; for the executor variant it is null again between passes.
        return thread;
    }

    final AbstractSelector getSelector() {
        return selector;
    }

    public final Timer newTimer() {
        // Timers come from this reactor's wheel, so they expire only while this reactor runs
        // passes.
        return wheelTimer.newBlankTimer();
    }

    void updateCluster(Host[] hosts, Host leader, int replicationFactor) throws ClientException {
        // On the loop thread the update runs at once and its exceptions reach the caller; from any
        // other thread it is queued, and failures are dropped.
        if (Thread.currentThread() == getThread())
            reactorManager.getCluster(id).updateCluster(hosts, leader, replicationFactor);
        else execute(() -> {
            try {
                reactorManager.getCluster(id).updateCluster(hosts, leader, replicationFactor);
            } catch (Exception ignore) {

            }
        });
    }

    void setClusterPending(Host host) {
        // Goes through execute, so whether it runs inline or on a later drain depends on the
        // variant.
        execute(() -> reactorManager.getCluster(id).setPending(host));
    }

    public abstract void execute(Runnable task);

    void doRegisterEvent(Connection connection, int event) throws IOException {
        selector.listen(connection, event);
    }

    private void registerTasks() { // this MUST run on main reactor-thread
        Runnable task;
        // Polls until the queue is empty, so tasks added while draining also run in this pass.
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * Each pass expires timers, runs queued tasks, then blocks in select for at most the timeout;
     * execute wakes the selector so a new task does not wait out the full timeout.
     */
    void runOnce() {
        wheelTimer.expireTimers();
        registerTasks();
        selector.select(Configuration.REACTOR_SELECTOR_TIMEOUT, this::processKey);
    }

    private void processKey(Connection connection) {
        connection.process();
    }

    private static final class ThreadReactor extends Reactor {
        final long coreMask;

        ThreadReactor(ReactorManager reactorManager, int id, ClientConfig config, long coreMask) {
            super(reactorManager, id, config);
            this.coreMask = coreMask;
        }

        @Override
        public void run() {
            // Recorded before the loop starts so updateCluster can tell whether it is running on
            // this thread.
            this.thread = Thread.currentThread();
            // A mask of zero or below, such as the -1 the manager passes, leaves the thread
            // unpinned.
            if (coreMask > 0)
                Proc.pinThread(thread.getName(), coreMask);

            // The loop exits at the first check after close clears alive; the pass in progress
            // finishes first.
            while (alive) {
                runOnce();
            }
        }

        @Override
        public void execute(Runnable task) {
            // Always queues, even from the loop thread; the wake-up cuts short a blocking select
            // so the task runs promptly.
            pendingTasks.add(task);
            selector.wakeUp();
        }

        @Override
        public void close() {
            // alive also serves as the closed flag, so repeated calls to close do nothing.
            if (!alive) return;
            alive = false;

            try {
                selector.close();
            } catch (Exception ignore) {

            }
        }
    }

    private static final class ExecutorReactor extends Reactor {
        private ExecutorService executor;

        ExecutorReactor(ReactorManager reactorManager, int id, ClientConfig config, ExecutorService executor) {
            super(reactorManager, id, config);
            this.executor = executor;
        }

        @Override
        public void run() {
            // Runs a single pass, then resubmits itself while alive so the executor keeps driving
            // the loop. The thread is known only during the pass.
            if (alive) {
                this.thread = Thread.currentThread();
                runOnce();
                this.thread = null;
            }
            if (alive) {
                executor.execute(this);
            }
        }

        @Override
        public void execute(Runnable task) {
            // Runs inline when called from within the current pass. Otherwise the task is queued
            // and the selector woken.
            if (thread == Thread.currentThread())
                task.run();
            else {
                pendingTasks.add(task);
                selector.wakeUp();
            }
        }

        @Override
        public void close() {
            if (!alive) return;
            alive = false;

            // The selector is closed by a task on the executor rather than inline; once alive is
            // false, run stops resubmitting itself.
            executor.execute(() -> {
                try {
                    selector.close();
                } catch (Exception ignore) {

                }
            });
        }
    }
}
