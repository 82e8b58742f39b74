package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.standin.StandInServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with security=true: the client logs in as admin/admin unless its config
 * names another user.
 */
@Tag("security")
class SecurityTest {

    /**
     * Returns the current value of the node's AtomicReference sessionToken field, so a test can
     * compare what one node held at two points in time.
     */
    private static byte[] token(JavaClient client) throws Exception {
        Node node = client.reactors.getCluster(0).getAllNodes().get(0);
        Field field = Node.class.getDeclaredField("sessionToken");
        field.setAccessible(true);
        return ((AtomicReference<byte[]>) field.get(node)).get();
    }

    /**
     * Any exception, an authentication failure included, counts as false, and so does an echo that
     * returns a value other than 7; this lets StandIn.await poll it.
     */
    private static boolean echoes(JavaClient client) {
        try {
            return get(client.echo(7L)) == 7L;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    void loggedInClientCarriesItsTokenAndRefreshesIt() throws Exception {
        // Fails at once if the JVM was not started with security on, since the rest only means
        // something when clients log in.
        assertTrue(Configuration.SECURITY);
        // Three nodes with replication 1; the last argument is 2 here, against 3600 in the other
        // tests, and the test expects the token to have changed after the sleep below.
        try (StandIn standIn = new StandIn(StandInServer.start(3, 1, true, 2), new ClientConfig())) {
            // Nodes that the reactors add after the first login log in on the next cluster poll.
            assertTrue(StandIn.await(() -> echoes(standIn.client)));
            // The token is read only after an echo has succeeded, so the node has logged in by
            // then.
            byte[] first = token(standIn.client);
            Thread.sleep(4500);
            assertTrue(StandIn.await(() -> echoes(standIn.client)));
            // Arrays.equals compares contents, so the check passes only if the token bytes
            // themselves differ after the 4.5 s sleep.
            assertFalse(Arrays.equals(first, token(standIn.client)));
        }
    }

    @Test
    void wrongPasswordIsRefusedAndRequestsFail() throws Exception {
        try (StandInServer server = StandInServer.start(1, 1, true, 3600)) {
            // Same user as the default admin login, but with a wrong password.
            JavaClient client = new JavaClient(new ClientConfig(true, "admin", "wrong"), StandIn.seed(server));
            // The await is expected to fail, so this line always waits out the full two seconds.
            assertFalse(StandIn.await(() -> echoes(client), Duration.ofSeconds(2)));
            // An echo and a table call both fail with the same code, so the refusal covers more
            // than one kind of request.
            assertError(ErrorCode.ERR_USER_AUTHENTICATION, client.echo(1L));
            assertError(ErrorCode.ERR_USER_AUTHENTICATION, client.createTable("t"));
            client.close();
        }
    }

    @Test
    void userLifecycleAndPasswordChange() throws Exception {
        try (StandIn standIn = new StandIn(StandInServer.start(1, 1, true, 3600), new ClientConfig())) {
            JavaClient admin = standIn.client;
            byte[] secret = "s3cret".getBytes(StandardCharsets.UTF_8);
            get(admin.createRole("reader", List.of("READ")));
            get(admin.createRole("writer", List.of("WRITE")));
            get(admin.createUser("bob", secret, List.of("reader")));
            // A second create of an existing user, through the overload without roles, is refused
            // with KEY_EXIST.
            assertError(ErrorCode.KEY_EXIST, admin.createUser("bob", secret));
            // A role list naming a role that was never created is refused with ROLE_NOT_EXIST.
            assertError(ErrorCode.ROLE_NOT_EXIST, admin.createUser("eve", secret, List.of("nobody")));
            assertEquals(List.of("reader"), get(admin.readUser("bob")).getRolenameList());
            get(admin.updateUser("bob", List.of("reader", "writer")));
            assertEquals(List.of("reader", "writer"), get(admin.readUser("bob")).getRolenameList());
            // Login is tried with a separate client so that the admin session is left untouched.
            assertTrue(logsIn("bob", "s3cret", standIn.server));

            get(admin.changePassword("bob", "n3w".getBytes(StandardCharsets.UTF_8)));
            assertTrue(logsIn("bob", "n3w", standIn.server));
            // Once the password has changed, the old one no longer logs in.
            assertFalse(logsIn("bob", "s3cret", standIn.server));

            get(admin.deleteUser("bob"));
            assertError(ErrorCode.KEY_NOT_EXIST, admin.readUser("bob"));
            // After deletion the user is unknown to readUser and can no longer log in.
            assertFalse(logsIn("bob", "n3w", standIn.server));
        }
    }

    /**
     * Builds a separate client with the given credentials, waits up to 3 s for an echo, and closes
     * the client in finally whether or not it logged in. A false answer always costs the full 3 s.
     */
    private static boolean logsIn(String user, String password, StandInServer server) throws Exception {
        JavaClient client = new JavaClient(new ClientConfig(true, user, password), StandIn.seed(server));
        try {
            return StandIn.await(() -> echoes(client), Duration.ofSeconds(3));
        } finally {
            client.close();
        }
    }
}
