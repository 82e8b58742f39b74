/*
 * Reusable permit bound to one reactor, handed out by the manager's throttler to cap in-flight
 * requests. It holds that reactor's timer and a timeout, and points to the cluster at the same
 * index. acquire marks it in use; recycle cancels the timer and returns the token to the
 * throttler. Recycling it again before the next acquire ends the process with exit status 1.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.timer.Timer;
import com.jalrolix.imdb.cluster.Cluster;

public class Token {
    private final ReactorManager reactors;
    private final int reactorID;
    private final Timer timer;
    private final long timeout;
    private boolean recycled;

    public Token(ReactorManager reactors, int reactorID, long timeout) {
        this.reactors = reactors;
        this.reactorID = reactorID;
        this.timeout = timeout;
        // The reactor must already exist; the manager builds all reactors before it creates any
        // tokens.
        this.timer = reactors.getReactor(reactorID).newTimer();
        this.recycled = false;
    }

    Reactor getReactor() {
        return reactors.getReactor(reactorID);
    }

    Cluster getCluster() {
        return reactors.getCluster(reactorID);
    }

    final Timer getTimer() {
        return timer;
    }

    public long getTimeout() {
        return timeout;
    }

    void isolate(Runnable task) {
        reactors.isolate(task);
    }

    void isolateClusterTask(Runnable task) {
        reactors.isolateClusterTask(task);
    }

    void acquire() {
        recycled = false;
    }

    public void recycle() {
        if (!recycled) {
            recycled = true;
            timer.cancel();
            reactors.releaseToken(this);
        } else {
            System.exit(1);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Token{");
        sb.append("reactorID=").append(reactorID);
        sb.append(", timer=").append(timer);
        sb.append('}');
        return sb.toString();
    }
}
