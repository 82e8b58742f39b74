/*
 * Stand-in for one node of the database server: accepts connections on 127.0.0.1, reads framed
 * requests (LZ4 bodies included), answers each in order with the request's message id, and keeps
 * its own records.
 */
package com.jalrolix.standin;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Protocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jpountz.lz4.LZ4Factory;

final class StandInNode implements AutoCloseable {
    private static final Map<Short, MethodID> METHODS = Arrays.stream(MethodID.values())
            .collect(Collectors.toMap(MethodID::get, Function.identity()));
    /**
     * Methods sent without a token even when security is on.
     */
    private static final Set<MethodID> OPEN_METHODS = Set.of(MethodID.CLUSTER_INFO, MethodID.CLUSTER_TERM,
            MethodID.SECURITY_LOGIN, MethodID.SECURITY_READ_ROLE);
    private static final int CHUNK_SIZE = 4096;
    private static final LZ4Factory LZ4 = LZ4Factory.fastestInstance();

    final StandInServer server;
    final Store store;
    final int port;
    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean alive = true;
    /**
     * Methods whose next requests fail (failNext): the code, and how many are left.
     */
    private final Map<MethodID, ErrorCode> failures = new ConcurrentHashMap<>();
    private final Map<MethodID, AtomicInteger> failuresLeft = new ConcurrentHashMap<>();

    StandInNode(StandInServer server, int port) throws IOException {
        this.server = server;
        this.store = new Store(server);
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = serverSocket.getLocalPort();
    }

    void start() {
        daemon(this::acceptLoop, "stand-in-" + port);
    }

    boolean isAlive() {
        return alive;
    }

    void failNext(MethodID method, ErrorCode code, int count) {
        failures.put(method, code);
        failuresLeft.put(method, new AtomicInteger(count));
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (alive) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                sockets.add(socket);
                daemon(() -> serve(socket), "stand-in-" + port + "-conn");
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[Protocol.FLAG_HEADER_SIZE];
            while (alive) {
                in.readFully(header);
                ByteBuffer h = Wire.wrap(header);
                short compressor = h.getShort();
                short methodId = h.getShort();
                int messageId = h.getInt();
                byte[] body = new byte[h.getInt()];
                if (compressor == 1) {
                    byte[] compressed = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(compressed);
                    LZ4.safeDecompressor().decompress(compressed, body);
                } else {
                    in.readFully(body);
                }
                handle(METHODS.get(methodId), messageId, Wire.wrap(body), out);
            }
        } catch (EOFException ignore) {
            // the client closed the connection
        } catch (IOException ignore) {
            // the node was stopped or the peer reset
        } finally {
            sockets.remove(socket);
        }
    }

    private void handle(MethodID method, int messageId, ByteBuffer body, OutputStream out) throws IOException {
        Wire.Out reply = new Wire.Out();
        boolean multi = false;
        try {
            if (method == null)
                throw new Wire.Fail(ErrorCode.ERR_METHOD_ID_INVALID);
            String user = null;
            if (server.security && !OPEN_METHODS.contains(method)) {
                // A body too short to hold the token its length announces carries none.
                int length = body.remaining() < 4 ? -1 : body.getInt(body.position());
                if (length < 0 || length > body.remaining() - 4)
                    throw new Wire.Fail(ErrorCode.ERR_USER_AUTHENTICATION);
                byte[] token = Wire.bytes(body);
                user = method == MethodID.SECURITY_REFRESH_TOKEN ? server.users.owner(token) : server.users.check(token);
            }
            multi = method == MethodID.SCAN && body.remaining() != 13;
            AtomicInteger left = failuresLeft.get(method);
            if (left != null && left.getAndDecrement() > 0)
                throw new Wire.Fail(failures.get(method));
            if (multi) {
                streamScan(messageId, body, out);
                return;
            }
            dispatch(method, body, reply, user);
        } catch (RuntimeException ex) {
            ErrorCode code = ex instanceof Wire.Fail ? ((Wire.Fail) ex).code : ErrorCode.INTERNAL_ERROR;
            if (multi)
                writeMulti(out, true, code, messageId, new byte[0]);
            else
                writeSingle(out, code, messageId, new byte[0]);
            return;
        }
        writeSingle(out, ErrorCode.NO_ERROR, messageId, reply.toArray());
    }

    private void dispatch(MethodID method, ByteBuffer in, Wire.Out out, String user) {
        switch (method) {
            case ECHO -> out.i64(in.getLong());
            case CLUSTER_INFO -> {
                List<StandInNode> live = server.liveNodes();
                out.i64(server.index()).i64(server.term()).host(live.get(0).port).i32(server.replication).i32(live.size());
                live.forEach(node -> out.host(node.port));
            }
            case CLUSTER_TERM -> out.i64(server.index()).i64(server.term());
            case XDR_INFO -> {
                out.i32(server.secondaryGroups.size());
                server.secondaryGroups.forEach(group -> {
                    out.i32(group.size());
                    group.forEach(out::host);
                });
            }
            case CREATE -> server.createTable(Wire.string(in));
            case DROP -> server.dropTable(Wire.string(in));
            case CREATE_INDEX -> server.createIndex(Wire.string(in), Wire.string(in), in.get());
            case DROP_INDEX -> server.dropIndex(Wire.string(in), Wire.string(in));
            case SECURITY_LOGIN, SECURITY_REFRESH_TOKEN, SECURITY_CREATE_USER, SECURITY_READ_USER,
                    SECURITY_UPDATE_USER, SECURITY_DELETE_USER, SECURITY_CHANGE_PASSWORD, SECURITY_CREATE_ROLE,
                    SECURITY_READ_ROLE, SECURITY_UPDATE_ROLE, SECURITY_DELETE_ROLE, SECURITY_GRANT, SECURITY_REVOKE,
                    SECURITY_REVOKE_ALL_ROLE -> server.users.handle(method, in, out, user);
            default -> store.handle(method, in, out);
        }
    }

    /**
     * Streamed scan: key and document pairs in chunks of about CHUNK_SIZE bytes, the last marked
     * done.
     */
    private void streamScan(int messageId, ByteBuffer in, OutputStream out) throws IOException {
        Wire.Out chunk = new Wire.Out();
        List<Store.Match> matches = store.scan(Store.Filter.read(in), Wire.strings(in));
        for (Store.Match match : matches) {
            chunk.string(match.key()).document(match.fields());
            if (chunk.size() >= CHUNK_SIZE) {
                writeMulti(out, false, ErrorCode.NO_ERROR, messageId, chunk.toArray());
                chunk = new Wire.Out();
            }
        }
        writeMulti(out, true, ErrorCode.NO_ERROR, messageId, chunk.toArray());
    }

    private static void writeMulti(OutputStream out, boolean done, ErrorCode code, int messageId, byte[] body) throws IOException {
        out.write(new Wire.Out().i8(done ? 1 : 0).i16(code.get()).i32(messageId).i32(body.length).raw(body).toArray());
        out.flush();
    }

    private static void writeSingle(OutputStream out, ErrorCode code, int messageId, byte[] body) throws IOException {
        Wire.Out frame = new Wire.Out();
        if (body.length >= Protocol.MAX_SIZE_TO_COMPRESS) {
            byte[] compressed = LZ4.fastCompressor().compress(body);
            frame.i16(1).i16(code.get()).i32(messageId).i32(body.length).i32(compressed.length).raw(compressed);
        } else {
            frame.i16(0).i16(code.get()).i32(messageId).i32(body.length).raw(body);
        }
        out.write(frame.toArray());
        out.flush();
    }

    @Override
    public void close() {
        alive = false;
        try {
            serverSocket.close();
        } catch (IOException ignore) {
        }
        sockets.forEach(socket -> {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        });
    }
}
