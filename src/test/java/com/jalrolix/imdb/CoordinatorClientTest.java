package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Record;

import java.util.List;

import org.junit.jupiter.api.Test;

class CoordinatorClientTest {

    @Test
    void replicatedWritesAndQuorumSelect() throws Exception {
        try (StandIn standIn = new StandIn(3, 3)) {
            CoordinatorClient coordinator = new CoordinatorClient(new ClientConfig(), StandIn.seed(standIn.server));
            StandIn.await(() -> coordinator.reactors.getClusters().stream().allMatch(c -> c.getAllNodes().size() == 3));
            get(coordinator.createTable("people"));
            get(coordinator.insert("people", "k", List.of(new Bin("name", "Ann"))));
            get(coordinator.update("people", "k", "{\"age\":30}"));
            get(coordinator.upsert("people", "k", List.of(new Bin("city", "Oslo"))));
            Record record = get(coordinator.select("people", "k"));
            assertEquals("Ann", record.getString("name"));
            assertEquals(30, record.getInt("age"));
            assertEquals(3L, record.getVersion());

            get(coordinator.replace("people", "k", List.of(new Bin("name", "Bea"))));
            get(coordinator.delete("people", "k", List.of("city")));
            assertEquals("Bea", get(coordinator.select("people", "k")).getString("name"));

            // A write through the plain client reaches only the first replica: the other two still
            // agree on the older version, and the quorum read returns theirs.
            get(standIn.client.update("people", "k", List.of(new Bin("name", "Cy"))));
            assertEquals("Cy", get(standIn.client.select("people", "k")).getString("name"));
            Record quorum = get(coordinator.select("people", "k"));
            assertEquals("Bea", quorum.getString("name"));
            assertEquals(5L, quorum.getVersion());
            coordinator.close();
        }
    }
}
