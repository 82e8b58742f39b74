/*
 * Drives one non-blocking client socket for a single request at a time on a reactor. execute
 * attaches an RPC and writes it through Sender, then registers for OP_READ; process() hands ready
 * events to the read path, which decodes the reply through Receiver and the request's message.
 * When a request completes, the connection returns itself to its Node's pool, except for the tend
 * connection, which keeps its state. An idle timer closes the connection after
 * REACTOR_CONN_TIMEOUT seconds and is reset by each execute. Closing fails any attached request,
 * and the socket itself is closed later on the reactor thread.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.common.net.AbstractSocket;
import com.jalrolix.common.net.Session;
import com.jalrolix.common.timer.Task;
import com.jalrolix.common.timer.Timer;
import com.jalrolix.common.util.LambdaUtil;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.protocol.Receiver;
import com.jalrolix.imdb.protocol.Sender;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.openhft.chronicle.bytes.Bytes;

import org.pmw.tinylog.Logger;

/**
 * Being a Task lets the connection schedule itself on its own timer; run is the timeout callback.
 */
public final class Connection extends Session implements Closeable, Task {

    private final Reactor reactor;
    private final Node node;
    /**
     * Message id passed to sender.write; it starts at 0 and execute increments it first, so the
     * first request goes out with id 1.
     */
    private int id;
    private AbstractSocket socket;
    /**
     * Volatile so that a close made on one thread is seen by isValid checks on another.
     */
    private volatile State state;
    /**
     * Receive buffer, acquired from the reactor once a request is fully written and handed back in
     * release; readSingle may swap it for the decompressed buffer.
     */
    private Bytes buffer;

    private final Sender sender;
    private final Receiver receiver;

    private final Timer connectionTimer;

    private enum State {
        CONNECTED, CLOSE
    }

    /**
     * The single in-flight request; null means idle, and processRead and processWrite then clear
     * all interest ops.
     */
    private RPC attachRequest;
    /**
     * Marks the node's tend connection: release then returns early, so the request and buffer are
     * not cleared and the connection is never offered back to the pool.
     */
    private boolean isTend = false;
    public void tend() {
        isTend = true;
    }

    /**
     * For secured connections this is the Node's own sessionToken reference, so token updates on
     * the node reach it; it stays null with the three-argument constructor.
     */
    private AtomicReference<byte[]> token;

    /**
     * Connects, waits for the connect to finish, registers with no interest ops and starts the
     * idle timer; on an IOException it closes itself and rethrows.
     */
    Connection(final InetSocketAddress address, final Reactor reactor,
        final Node node) throws IOException {
        this.reactor = reactor;
        this.connectionTimer = reactor.newTimer();
        this.node = node;

        id = 0;
        attachRequest = null;
        sender = new Sender();
        receiver = new Receiver();

        socket = AbstractSocket.create(Configuration.NATIVE);
        try {
            socket.setBlocking(false);
            socket.setNoDelay(true);
            socket.setKeepAlive(true);
            socket.setReuseAddress(true);
            socket.connect(address.getAddress(), address.getPort());
            // The socket is non-blocking, so connect can return before the connection is set up;
            // this loop keeps polling finishConnect until it reports true.
            while (!socket.finishConnect()){}

            state = State.CONNECTED;
            Logger.debug("Established new connection! Client: {} -> Server: {}",
                socket.getLocalAddress(),address.getAddress() + ":"+address.getPort());

            // Registered with zero interest; registerEvent later switches between OP_WRITE and
            // OP_READ as the request moves along.
            reactor.getSelector().register(this,0);
            resetTimer();
        }
        catch (IOException ioex) {
            close();
            throw ioex;
        }
    }

    /**
     * Same setup as the other constructor but keeps the shared token reference; Node uses this one
     * when Configuration.SECURITY is on.
     */
    Connection(final InetSocketAddress address, final Reactor reactor,
               final Node node, AtomicReference<byte[]> token) throws IOException {
        this.reactor = reactor;
        this.connectionTimer = reactor.newTimer();
        this.node = node;
        this.token = token;

        id = 0;
        attachRequest = null;
        sender = new Sender();
        receiver = new Receiver();

        socket = AbstractSocket.create(Configuration.NATIVE);
        try {
            socket.setBlocking(false);
            socket.setNoDelay(true);
            socket.setKeepAlive(true);
            socket.setReuseAddress(true);
            socket.connect(address.getAddress(), address.getPort());
            while (!socket.finishConnect()){}

            state = State.CONNECTED;
            Logger.debug("Established new connection! Client: {} -> Server: {}", socket.getLocalAddress(),address.getAddress() + ":"+address.getPort());

            reactor.getSelector().register(this,0);
            resetTimer();
        }
        catch (IOException ioex) {
            close();
            throw ioex;
        }
    }

    private void resetTimer() {
        // Cancelling first leaves only one timeout pending, so the connection closes only after a
        // full idle period.
        connectionTimer.cancel();
        connectionTimer.rescheduleTimeout(Configuration.REACTOR_CONN_TIMEOUT, TimeUnit.SECONDS, this);
    }

    @Override
    protected AbstractSocket getSocket() {
        return socket;
    }

    private void registerEvent(final int events) {
        try {
            // A failure to change interest ops closes the connection, which also fails any
            // attached request.
            reactor.doRegisterEvent(this, events & 0xff);
        }
        catch (IOException ioex) {
            close();
        }
    }

    private int write(final Bytes buffer) throws IOException {
        return Reactor.bytesHelper.writeBuffer(socket, buffer);
    }

    private boolean read(final int size, final Bytes buffer) throws IOException {
        // True only when readBuffer reports exactly size bytes, so a short read gives false.
        return Reactor.bytesHelper.readBuffer(socket, size, buffer) == size;
    }

    /**
     * Attaches the request, bumps the message id and starts writing at once. A closed connection
     * fails the request with CLOSED_ERROR without touching the socket; a failed write closes the
     * connection, which fails the request the same way.
     */
    void execute(final RPC request) {
        if (state == State.CLOSE) {
            request.finishException(new ClientException(ErrorCode.CLOSED_ERROR));
            return;
        }

        // The sender's write progress is cleared before the id changes, so a partial write of an
        // earlier request is not resumed.
        attachRequest = request;
        sender.clear();
        id++;

        try {
            processWrite();
            // The idle timer restarts only after the write has started without error.
            resetTimer();
        }
        catch (IOException ioex) {
            close();
        }
    }

    private void processWrite() throws IOException {
        if (attachRequest == null) {
            registerEvent(0);
            return;
        }

        // The write function lets IOException through, which process() or execute turns into a
        // close.
        boolean done = sender.write(id, attachRequest.getBuffer(), LambdaUtil.rethrowFunction(this::write));
        if (done) {
            // Lowers the RPC's writeRemaining count, so a buffer shared by several connections is
            // freed only after the last one has written it.
            attachRequest.checkReleaseBuffer();
            // A fresh receive buffer and a cleared receiver are set up before OP_READ, so the
            // reply starts from an empty state.
            buffer = reactor.acquireBuffer();
            receiver.clear();
            // wait for the response
            registerEvent(SelectionKey.OP_READ);
        }
        else {
            // not fully written yet, wait until writable again
            registerEvent(SelectionKey.OP_WRITE);
        }
    }

    private void processRead() throws IOException {
        if (attachRequest == null) {
            registerEvent(0);
            return;
        }

        // isSingle selects one-shot replies or streamed chunks.
        if (attachRequest.isSingle) {
            readSingle();
        }
        else {
            readMulti();
        }
    }

    private void readSingle() {
        // Receiver may decompress into the second buffer. Whichever buffer ends up holding the
        // data is kept as this.buffer, and the other goes back to the reactor, so exactly one is
        // released.
        Bytes compressedBuffer = reactor.acquireBuffer();
        Bytes data = receiver.readSingle(buffer, compressedBuffer, LambdaUtil.rethrowBiFunction(this::read));

        if (data == compressedBuffer) {
            compressedBuffer = buffer;
            buffer = data;
        }
        reactor.releaseBuffer(compressedBuffer);
        // Null means the reply is not complete yet; the connection stays registered for OP_READ
        // and continues on the next event.
        if (data == null) {
            return;
        }

        ErrorCode result = receiver.getErrorCode();
        receiver.getID();
        if (result != ErrorCode.NO_ERROR) {
            finishException(new ClientException(result));
            return;
        }

        try {
            // The message decodes the payload; a decoding exception fails the request instead of
            // the connection.
            Object value = attachRequest.getMessage().read(data);
            finishValue(value);
        }
        catch (Exception e) {
            finishException(e);
        }
    }

    /**
     * Streams partial results. Each chunk goes to the message reader, and only the final chunk
     * (receiver.isDone) completes the request. An invalidated request closes the connection, so
     * the rest of its reply is dropped with it, and finishes with CLOSED_ERROR.
     */
    private void readMulti() {
        if (!attachRequest.isValid()) {
            close();
            return;
        }

        Bytes data = receiver.readMulti(buffer, LambdaUtil.rethrowBiFunction(this::read));
        // Null means the current chunk is not complete yet.
        if (data == null) {
            return;
        }

        ErrorCode result = receiver.getErrorCode();
        if (result != ErrorCode.NO_ERROR) {
            finishException(new ClientException(result));
            return;
        }

        try {
            if (receiver.isDone()) {
                finishValue(attachRequest.getMessage().read(data));
            }
            else {
                // The value returned for a chunk before the last one is dropped.
                attachRequest.getMessage().read(data);
            }
        }
        catch (Exception e) {
            finishException(e);
        }
    }

    /**
     * OP_READ dispatches to processRead and OP_WRITE to processWrite, with the read handled first.
     * Any exception closes the connection, which fails the attached request.
     */
    void process() {
        int events = getReadyOps();
        try {
            if ((events & SelectionKey.OP_READ) != 0) {
                processRead();
            }
            if ((events & SelectionKey.OP_WRITE) != 0) {
                processWrite();
            }
        }
        catch (Exception ex) {
            Logger.debug(ex);
            Logger.trace("Connection process exception of message type: " + attachRequest.getMessage().getClass().getName());
            close();
        }
    }

    private void finishValue(final Object value) {
        // The request is captured first because release clears attachRequest.
        final RPC request = attachRequest;
        if (!isTend) {
            release();
        }
        request.finishValue(value);
    }

    private void finishException(final Throwable ex) {
        final RPC request = attachRequest;
        release();
        request.finishException(ex);
    }

    /**
     * Interest ops are cleared and the buffer handed back before the connection is offered to the
     * pool, so whoever acquires it next finds it idle. Node.releaseConnection turns away a closed
     * connection.
     */
    private void release() {
        Logger.trace("Connection.release(isTend={})", isTend);
        if (isTend) {
            return;
        }
        attachRequest = null;
        receiver.clear();
        registerEvent(0);
        reactor.releaseBuffer(buffer);
        buffer = null;
        node.releaseConnection(this);
    }

    boolean isValid() {
        return state != State.CLOSE;
    }


    /**
     * Timer callback after REACTOR_CONN_TIMEOUT seconds without a reset.
     */
    public void run(Timer timer) {
        Logger.debug("Close connection by timer {}", socket.getRemoteAddress());
        close();
    }

    public void close() {
        Logger.error("Close connection!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! tend = {}", isTend);
        // A repeat call only logs and returns.
        if (state == State.CLOSE) {
            return;
        }
        // CLOSE is set before the request is failed, so the release inside finishException finds
        // the connection invalid and Node does not put it back in the pool.
        state = State.CLOSE;
        connectionTimer.cancel();
        if (attachRequest != null) {
            finishException(new ClientException(ErrorCode.CLOSED_ERROR));
        }
        connectionTimer.cancel();

        // Unregistering and closing the socket run as a task on the reactor; the isOpen check
        // skips a socket that is already closed.
        reactor.execute(() -> {
            if (socket.isOpen()) {
                Logger.debug("Close {}",node.getHost().getAddress());
                reactor.getSelector().unregister(this);
                socket.close();
            }
        });
    }


    public AtomicReference<byte[]> getSessionToken() {
        return token;
    }

    boolean ableToWrite(Message m) {
        // Only secured messages need a token; for them a null reference, null value or zero-length
        // token makes this false.
        if (Configuration.SECURITY && m.needAuthorize()){
            boolean able = getSessionToken() != null && getSessionToken().get() != null && getSessionToken().get().length > 0;
            if (!able) {
                Logger.error("Cannot write message {} with sessionToken {}", m, getSessionToken());
            }
            return able;
        }
        return true;
    }

    void setSessionToken(AtomicReference<byte[]> sessionToken) {
        // Copies the value into this connection's reference; for connections built with the Node's
        // sessionToken this is the same object.
        token.getAndSet(sessionToken.get());
    }
}
