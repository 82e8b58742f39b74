/*
 * Backs NanoClock with System.nanoTime, which measures elapsed intervals, not wall time.
 */
package com.jalrolix.common.timer;

public class SystemNanoClock implements NanoClock {

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

}
