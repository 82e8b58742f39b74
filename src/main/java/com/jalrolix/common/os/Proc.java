package com.jalrolix.common.os;

import java.util.BitSet;

import net.openhft.affinity.Affinity;

import org.pmw.tinylog.Logger;

public final class Proc {

    private Proc() {
    }

    /**
     * Pins the calling thread to the cores whose bits are set in coreMask.
     */
    public static void pinThread(String threadName, long coreMask) {
        Affinity.setAffinity(BitSet.valueOf(new long[]{coreMask}));
        Logger.debug("Thread {} pinned to cores {}", threadName, Affinity.getAffinity());
    }
}
