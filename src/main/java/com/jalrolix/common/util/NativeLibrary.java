package com.jalrolix.common.util;

/**
 * Whether the native socket library is loaded. None ships, so sockets and selectors always run on
 * java.nio.
 */
public final class NativeLibrary {
    public static final boolean IS_SUPPORTED = false;

    private NativeLibrary() {
    }
}
