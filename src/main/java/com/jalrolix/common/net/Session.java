package com.jalrolix.common.net;

import java.nio.channels.SelectionKey;

/**
 * A socket registered with an {@link AbstractSelector}, with the ops its last select found ready.
 */
public abstract class Session {
    SelectionKey key;
    int readyOps;

    protected abstract AbstractSocket getSocket();

    /**
     * The ops that the last select found ready: 1 read, 4 write.
     */
    public int getReadyOps() {
        return readyOps;
    }
}
