/*
 * Checks the echo round trip and the reactor setup when the configured concurrency is below one.
 * It also checks that echo to a port with no server fails within a time limit rather than
 * blocking.
 */
package com.jalrolix.imdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.standin.StandInServer;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class EchoTest {

    @Test
    void echoReturnsTheSentValue() throws Exception {
        try (StandIn standIn = new StandIn(1, 1)) {
            assertEquals(42L, StandIn.get(standIn.client.echo(42L)));
            // The most negative long must come back unchanged.
            assertEquals(Long.MIN_VALUE, StandIn.get(standIn.client.echo(Long.MIN_VALUE)));
        }
    }

    @Test
    void aConcurrencyBelowOneRunsOneReactorAndCloseEndsItsThreads() throws Exception {
        // A first ClientConfig argument of 0 still gives one reactor, as the size check below
        // shows.
        try (StandIn standIn = new StandIn(StandInServer.start(1, 1, false, 3600), new ClientConfig(0, 32))) {
            assertEquals(7L, StandIn.get(standIn.client.echo(7L)));
            assertEquals(1, standIn.client.reactors.size());
            // The reactor runs its passes on the threads of its own executor.
            StandIn.await(() -> {
                Thread thread = standIn.client.reactors.getReactor(0).getThread();
                return thread != null && thread.getName().startsWith("imdb-shared");
            });
            // The thread is kept before close so its end can be checked afterwards.
            Thread pooled = standIn.client.reactors.getReactor(0).getThread();
            standIn.client.reactors.close();
            // Closing the reactors must end the pooled thread, not just stop giving it work.
            assertTrue(StandIn.await(() -> !pooled.isAlive()));
        }
    }

    @Test
    void echoWithServerDownFailsInsteadOfHanging() throws Exception {
        int port;
        // Binding port 0 yields a free port. The socket is closed again before the client
        // connects, so nothing listens there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Fails the test after 30 seconds if echo blocks instead of completing with
        // CLUSTER_NOT_READY.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            JavaClient client = new JavaClient(new ClientConfig(), new Host("127.0.0.1", port));
            StandIn.assertError(ErrorCode.CLUSTER_NOT_READY, client.echo(1L));
            client.close();
        });
    }
}
