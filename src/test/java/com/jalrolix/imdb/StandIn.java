package com.jalrolix.imdb;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.standin.StandInServer;

import io.trane.future.Future;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Test helper: a stand-in cluster on free ports and a client seeded with its first node.
 */
public final class StandIn implements AutoCloseable {
    /**
     * The shared limit for the one-argument await, for get and for error.
     */
    public static final Duration WAIT = Duration.ofSeconds(10);
    public final StandInServer server;
    public final JavaClient client;

    public StandIn(int nodes, int replication) throws Exception {
        this(StandInServer.start(nodes, replication, false, 3600), new ClientConfig());
    }

    public StandIn(StandInServer server, ClientConfig config) throws Exception {
        this.server = server;
        this.client = new JavaClient(config, seed(server));
        int nodes = server.liveNodeCount();
        // The await result is ignored, so the constructor returns after at most WAIT even if the
        // node counts never match.
        await(() -> client.reactors.getClusters().stream().allMatch(c -> c.getAllNodes().size() == nodes));
    }

    public static Host seed(StandInServer server) {
        return new Host("127.0.0.1", server.port(0));
    }

    /**
     * Waits up to WAIT for the condition, which the reactors reach on their own threads, and
     * tells whether it came.
     */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return await(condition, WAIT);
    }

    public static boolean await(java.util.function.BooleanSupplier condition, Duration wait) throws InterruptedException {
        // The deadline is wall-clock time, so a 10 s wait ends 10 s after this line whatever the
        // condition costs.
        long deadline = System.currentTimeMillis() + wait.toMillis();
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean())
                return true;
            // Polls every 20 ms, because the condition is reached on the reactors' threads rather
            // than signalled.
            Thread.sleep(20);
        }
        // Checks one last time after the deadline, so a condition that turns true at the very end
        // still counts, and a zero wait still checks once.
        return condition.getAsBoolean();
    }

    public static <T> T get(Future<T> future) throws Exception {
        return future.get(WAIT);
    }

    /**
     * The ErrorCode a failed future carries.
     */
    public static ErrorCode error(Future<?> future) {
        // Fails the test if the future succeeds within WAIT; a timeout also throws and is
        // unwrapped below.
        Throwable cause = assertThrows(Throwable.class, () -> future.get(WAIT));
        // Walks the cause chain to the first ClientException. If the chain has none, it stops at
        // the root cause and the cast below throws ClassCastException.
        while (!(cause instanceof ClientException) && cause.getCause() != null)
            cause = cause.getCause();
        return ((ClientException) cause).getErrorCode();
    }

    public static void assertError(ErrorCode expected, Future<?> future) {
        assertEquals(expected, error(future));
    }

    @Override
    public void close() {
        // The client is closed before the server it talks to.
        client.close();
        server.close();
    }
}
