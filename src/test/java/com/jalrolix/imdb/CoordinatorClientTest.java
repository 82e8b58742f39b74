/*
 * Tests CoordinatorClient against a three-node StandIn. It checks writes that reach every replica,
 * and quorum reads that return the version most replicas agree on. It also covers index creation,
 * paged and stream scans across nodes, and user and role management. coordinator builds a second
 * client from the same seed as the StandIn client. It returns only once every cluster view holds
 * all three nodes, so no test sends a request before discovery is complete.
 */
package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.common.ValueType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class CoordinatorClientTest {

    private static CoordinatorClient coordinator(StandIn standIn) throws Exception {
        CoordinatorClient coordinator = new CoordinatorClient(new ClientConfig(), StandIn.seed(standIn.server));
        StandIn.await(() -> coordinator.reactors.getClusters().stream().allMatch(c -> c.getAllNodes().size() == 3));
        return coordinator;
    }

    @Test
    void replicatedWritesAndQuorumSelect() throws Exception {
        try (StandIn standIn = new StandIn(3, 3)) {
            CoordinatorClient coordinator = coordinator(standIn);
            get(coordinator.createTable("people"));
            get(coordinator.insert("people", "k", List.of(new Bin("name", "Ann"))));
            get(coordinator.update("people", "k", "{\"age\":30}"));
            get(coordinator.upsert("people", "k", List.of(new Bin("city", "Oslo"))));
            Record record = get(coordinator.select("people", "k"));
            assertEquals("Ann", record.getString("name"));
            assertEquals(30, record.getInt("age"));
            // Insert, update and upsert each raise the version by one: 1, 2, 3. The update and
            // upsert merge fields, so name from the insert survives.
            assertEquals(3L, record.getVersion());

            get(coordinator.replace("people", "k", List.of(new Bin("name", "Bea"))));
            get(coordinator.delete("people", "k", List.of("city")));
            // Replace sets the whole record to name alone and the delete removes city, bringing
            // the version to 5.
            assertEquals("Bea", get(coordinator.select("people", "k")).getString("name"));

            // A write through the plain client reaches only the first replica: the other two still
            // agree on the older version, and the quorum read returns theirs.
            get(standIn.client.update("people", "k", List.of(new Bin("name", "Cy"))));
            assertEquals("Cy", get(standIn.client.select("people", "k")).getString("name"));
            Record quorum = get(coordinator.select("people", "k"));
            assertEquals("Bea", quorum.getString("name"));
            // Version 5 is the coordinator's own last write, the delete. The plain client's update
            // raised the version only on the first replica.
            assertEquals(5L, quorum.getVersion());
            coordinator.close();
        }
    }

    @Test
    void indexCreatedAndScannedOnEveryNode() throws Exception {
        try (StandIn standIn = new StandIn(3, 1)) {
            CoordinatorClient coordinator = coordinator(standIn);
            get(coordinator.createTable("people"));
            get(coordinator.createIndex("people", "age", ValueType.NUMERIC));
            for (int i = 0; i < 12; i++)
                get(coordinator.insert("people", "k" + i, List.of(new Bin("age", (long) i))));
            // Inclusive range 3 to 9, which matches keys k3 through k9, seven records.
            Filter filter = Filter.range("people", "age", 3, 9);
            Set<String> expected = IntStream.rangeClosed(3, 9).mapToObj(i -> "k" + i).collect(Collectors.toSet());
            // With no callback and true, the matches gather in the result's record queue. Both
            // scan kinds must find every match whichever node holds it.
            assertEquals(expected, get(coordinator.scan(filter, null, null, true, 2)).getRecordQueue().stream()
                    .map(KeyRecord::getKey).collect(Collectors.toSet()));
            assertEquals(expected, get(coordinator.streamScan(filter, null, (key, record) -> { })).getListRecords().stream()
                    .map(KeyRecord::getKey).collect(Collectors.toSet()));
            get(coordinator.dropIndex("people", "age"));
            // Once the index is dropped, the same scan fails with SEC_INDEX_NOT_EXIST.
            assertError(ErrorCode.SEC_INDEX_NOT_EXIST, coordinator.scan(filter, null, null, true, 2));
            coordinator.close();
        }
    }

    @Test
    void usersRolesAndGrants() throws Exception {
        try (StandIn standIn = new StandIn(3, 3)) {
            CoordinatorClient coordinator = coordinator(standIn);
            get(coordinator.createRole("reader", List.of("READ")));
            get(coordinator.createUser("bob", "s3cret".getBytes(StandardCharsets.UTF_8), List.of("reader")));
            get(coordinator.grant("reader", "WRITE", "orders"));
            // A grant on a table appends "WRITE:orders" after the role's existing READ.
            assertEquals(List.of("READ", "WRITE:orders"), get(coordinator.readRole("reader")).getPrivilegeList());
            assertEquals(List.of("reader"), get(coordinator.readUser("bob")).getRolenameList());
            coordinator.close();
        }
    }
}
