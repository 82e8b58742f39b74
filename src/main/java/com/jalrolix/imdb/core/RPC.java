/*
 * Base for requests that run on a reactor. send queues the request on its token's reactor. run
 * walks the target nodes given by the Iterator, takes a connection from each, checks that the
 * message may be sent, encodes it once into a shared buffer and executes it on that connection.
 * writeRemaining counts each connection still writing plus one for run itself, so the shared
 * buffer is released only after the last write. A timer is scheduled once all nodes have been
 * tried.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.protocol.Sender;

import io.trane.future.Future;

import java.util.Iterator;

import net.openhft.chronicle.bytes.Bytes;

import org.pmw.tinylog.Logger;

abstract class RPC<T> extends AbstractRequest<T> implements Iterator<Node> {

    /**
     * Encoded request, shared by every connection this request is written to.
     */
    private Bytes buffer = null;
    boolean isSingle = true;
    /**
     * Starts at 1 for run's own hold. With two nodes it rises to 3; run's final check brings it to
     * 2, and each finished write lowers it by one, so the buffer is released at 0.
     */
    int writeRemaining = 1;

    RPC(final Token token) {
        this(token, token.getTimeout());
    }

    RPC(final Token token, final long timeout) {
        super(token, timeout);
    }

    RPC(final Token token, final long timeout, final boolean isSingle) {
        super(token, timeout);
        this.isSingle = isSingle;
    }

    abstract Message<T> getMessage();

    public Future<T> send() {
        // A request that has already completed is not queued again.
        if (!isDefined()) {
            token.getReactor().execute(this);
        }
        return this;
    }

    private void releaseBuffer() {
        if (buffer != null) {
            token.getReactor().releaseBuffer(buffer);
            buffer = null;
        }
    }

    void setBuffer(Bytes buffer) {
        this.buffer = buffer;
    }

    Bytes getBuffer() {
        return buffer;
    }

    volatile boolean isValid;

    public boolean isValid(){
        return isValid;
    }

    public void invalidate(){
        isValid = false;
    }

    /**
     * Encodes only once; a later connection reuses the same buffer. If Sender returns the
     * compressed buffer, that one is kept and the other is released.
     */
    void prepareWrite(final Connection connection) {
        if (buffer != null) {
            return;
        }
        buffer = token.getReactor().acquireBuffer();
        Bytes compressedBuffer = token.getReactor().acquireBuffer();
        Bytes data = Sender.prepare(connection, getMessage(), buffer, compressedBuffer);
        if (data == compressedBuffer) {
            compressedBuffer = buffer;
            buffer = data;
        }
        token.getReactor().releaseBuffer(compressedBuffer);
    }

    public void run() {
        while (hasNext()) {
            final Node node = next();
            // A null node fails the request with CLOSED_ERROR and drops run's own hold on the
            // buffer.
            if (node == null) {
                finishException(ErrorCode.CLOSED_ERROR);
                checkReleaseBuffer();
                return;
            }

            try {
                final Connection connection = node.acquireConnection();
                Message m = getMessage();
                // Without the required token the request fails with ERR_USER_AUTHENTICATION before
                // anything is encoded.
                if (!connection.ableToWrite(m)) {
                    Logger.trace("{} Cannot write message {} -> return ERR_USER_AUTHENTICATION", connection, m);
                    throw new ClientException(ErrorCode.ERR_USER_AUTHENTICATION);
                }
                prepareWrite(connection);
                // Counted before execute, since execute can finish the write at once and call
                // checkReleaseBuffer.
                writeRemaining++;
                connection.execute(this);
            }
            catch(ClientException ex) {
                finishException(ex);
            }
            catch (Exception e) {
                Logger.trace("Exception happen, finish CLOSED_ERROR {}", e);
                finishException(ErrorCode.CLOSED_ERROR);
            }
        }
        checkReleaseBuffer();

        scheduleTimer();
    }

    void checkReleaseBuffer() {
        // Pre-decrement, so the buffer is released exactly when the count reaches zero.
        if (--writeRemaining == 0) {
            releaseBuffer();
        }
    }
}
