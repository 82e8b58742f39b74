/*
 * Base for an asynchronous request that is at once the promise its caller waits on, the timer task
 * that times it out, and the runnable the reactor executes. send queues the request on the token's
 * reactor unless it already holds a result. Completion goes through finishValue or
 * finishException, then onValue or onException, which recycle the token and set the result either
 * directly or through the token's isolation executor when Configuration.REACTOR_FINISH_ISOLATE is
 * set.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.timer.Task;
import com.jalrolix.common.timer.Timer;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;

import io.trane.future.Future;
import io.trane.future.Promise;

import java.util.concurrent.TimeUnit;

public abstract class AbstractRequest<T>
    extends Promise<T>
    implements RPCFuture<T>, Task, Runnable {
    private static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    private final long     timeout;
    protected final Cluster cluster;
    protected final Token token;

    public AbstractRequest(Token token) {
        // Uses the token's own timeout; a value of zero or less means scheduleTimer never arms a
        // timeout.
        this(token, token.getTimeout());
    }

    public AbstractRequest(Token token, long timeout) {
        this.token = token;
        this.cluster = token.getCluster();
        this.timeout = timeout;
    }

    @Override
    public Future<T> send() {
        if (!isDefined())
            token.getReactor().execute(this);
        return this;
    }

    @Override
    public void run(Timer timer) {
        // Runs when the timeout expires: it does nothing if a result already arrived, and
        // otherwise fails the request with TIMEOUT_ERROR.
        if (isDefined()) return;
        finishException(ErrorCode.TIMEOUT_ERROR);
    }

    protected void scheduleTimer() {
        if (isDefined()) return;
        Timer timer = token.getTimer();
        // Arms the timer only when the timeout is positive, the token has a timer, and that timer
        // reports itself inactive, so a second call while armed does not restart it.
        if (timeout > 0 && timer != null && !timer.isActive())
            timer.rescheduleTimeout(timeout, timeUnit, this);
    }

    protected void scheduleTask(Runnable task, long delayMS) {
        Timer timer = token.getTimer();
        if (delayMS > 0 && timer != null && !timer.isActive()) {
            // Shares the token's one timer, so the task is skipped while that timer is active, and
            // a zero or negative delay never schedules it.
            timer.rescheduleTimeout(delayMS, timeUnit, aTimer -> task.run());
        }
    }

    protected void isolateValue(T value) {
        if (Configuration.REACTOR_FINISH_ISOLATE)
            token.isolate(() -> setValue(value));
        else
            setValue(value);
    }

    protected void isolateValueInClusterTaskPool(T value) {
        if (Configuration.REACTOR_FINISH_ISOLATE)
            token.isolateClusterTask(() -> setValue(value));
        else
            setValue(value);
    }

    protected void isolateException(Throwable ex) {
        if (Configuration.REACTOR_FINISH_ISOLATE)
            token.isolate(() -> setException(ex));
        else
            setException(ex);
    }

    protected void finishValue(T value) {
        // Returns early when the promise already holds a result, so a reply that arrives after a
        // completed timeout does not reach onValue.
        if (isDefined()) return;
        this.onValue(value);
    }
    protected void finishException(ErrorCode errorCode) {
        finishException(new ClientException(errorCode));
    }
    protected void finishException(Throwable ex) {
        if (isDefined()) return;
        this.onException(ex);
    }

    @Override
    public void onValue(T value) {
        // Recycles the token first; with isolation on, the value is set later on the token's
        // executor, after this method returns.
        token.recycle();
        isolateValue(value);
    }

    @Override
    public void onException(Throwable ex) {
        token.recycle();
        isolateException(ex);
    }
}
