package com.jalrolix.imdb.secondaryindex;

import it.unimi.dsi.fastutil.bytes.Byte2ObjectOpenHashMap;

import java.util.Map;

/**
 * How was the scanning session? How it ends?
 */
public enum ScanSessionStatus {
    //This session is transferable, we continue scanning and need to track the session.
    SS_CONTINUE(0),

    //The session has ended.
    SS_END_OF_SESSION(1),

    //The session failed.
    SS_FAILED(2),

    //For the very first time
    SS_INITIALIZED(3)
    ;

    /**
     * Keyed by byte code and filled once in the static block.
     */
    private static Map<Byte, ScanSessionStatus> map = new Byte2ObjectOpenHashMap<>();

    static {
        for (ScanSessionStatus status : ScanSessionStatus.values()) {
            map.put(status.value, status);
        }
    }

    private byte value;

    ScanSessionStatus(int value) {
        this.value = (byte) value;
    }

    /**
     * The int is cast to a byte, so only the low 8 bits count: 257 maps like 1. A code with no
     * entry returns the map default, null.
     */
    public static ScanSessionStatus valueOf(int value) {
        try {
            return map.get((byte) value);
        } catch (Exception e) {
            return SS_FAILED;
        }
    }

    public byte getValue() {
        return value;
    }
}
