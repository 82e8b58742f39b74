/*
 * Stand-in for the database server's extension operations: increment, versatile operations on
 * JSONPath fields, alternative write, and adding to or removing from a list of longs.
 */
package com.jalrolix.standin;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.protocol.MethodID;

import java.nio.ByteBuffer;

final class Extension {

    private Extension() {
    }

    static void handle(Store store, MethodID method, ByteBuffer in, Wire.Out out) {
        throw new Wire.Fail(ErrorCode.UNSUPPORTED);
    }
}
