/*
 * Walks a role through create, read, update, grant, revoke, revoke-all and delete on a one-node
 * server without security. It then checks that a server started with security refuses both echo
 * and role calls from a client built with default config.
 */
package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.standin.StandInServer;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoleTest {

    @Test
    void roleLifecycleWithGrantAndRevoke() throws Exception {
        try (StandIn standIn = new StandIn(1, 1)) {
            JavaClient client = standIn.client;
            get(client.createRole("reader", List.of("READ")));
            assertEquals(List.of("READ"), get(client.readRole("reader")).getPrivilegeList());
            get(client.updateRole("reader", List.of("READ", "SCAN")));
            get(client.grant("reader", "WRITE", "orders"));
            // updateRole replaces the privilege list, and the grant then adds the table-scoped
            // WRITE:orders after it.
            assertEquals(List.of("READ", "SCAN", "WRITE:orders"), get(client.readRole("reader")).getPrivilegeList());
            get(client.revoke("reader", "WRITE", "orders"));
            assertEquals(List.of("READ", "SCAN"), get(client.readRole("reader")).getPrivilegeList());
            get(client.revokeAllRole("reader"));
            // revokeAllRole empties the list but keeps the role; only deleteRole makes reads fail
            // with ROLE_NOT_EXIST.
            assertEquals(List.of(), get(client.readRole("reader")).getPrivilegeList());
            get(client.deleteRole("reader"));
            assertError(ErrorCode.ROLE_NOT_EXIST, client.readRole("reader"));
            assertError(ErrorCode.ROLE_NOT_EXIST, client.grant("reader", "READ", "orders"));
        }
        // Without security=true the client sends no token, which a secured server refuses.
        try (StandIn secured = new StandIn(StandInServer.start(1, 1, true, 3600), new ClientConfig())) {
            assertError(ErrorCode.ERR_USER_AUTHENTICATION, secured.client.echo(42L));
            assertError(ErrorCode.ERR_USER_AUTHENTICATION, secured.client.createRole("reader", List.of("READ")));
        }
    }
}
