/*
 * Holds the error code of one write. On the wire it is reduced to a success byte: 1 for NO_ERROR
 * and 0 for anything else. read consumes no bytes and returns null, so it carries no payload.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.core.Content;
import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

class WriteResult implements Content<Void> {
    private ErrorCode errorCode;

    WriteResult(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeByte(output, (byte) (errorCode == ErrorCode.NO_ERROR ? 1 : 0)); //only success or failure is written; the error detail is lost
    }

    @Override
    @SuppressWarnings({"SpellCheckingInspection", "unchecked"})
    public Void read(BytesIn input) throws Exception {
        // No bytes are consumed here, and the result is always null.
        return null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "WriteResult{" + errorCode + '}';
    }
}
