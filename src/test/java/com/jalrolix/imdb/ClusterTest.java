package com.jalrolix.imdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.Node;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ClusterTest {

    static Set<Integer> ports(Cluster cluster) {
        return cluster.getAllNodes().stream().map(node -> node.getHost().getAddress().getPort()).collect(Collectors.toSet());
    }

    @Test
    void oneSeedDiscoversTheClusterAndPollingDropsAStoppedNode() throws Exception {
        try (StandIn standIn = new StandIn(3, 2)) {
            int p0 = standIn.server.port(0), p1 = standIn.server.port(1), p2 = standIn.server.port(2);
            for (Cluster cluster : standIn.client.reactors.getClusters()) {
                assertEquals(Set.of(p0, p1, p2), ports(cluster));
                assertEquals(new Host("127.0.0.1", p0), cluster.getLeader().getHost());
                assertEquals(2, cluster.getReplicationFactor());
            }

            standIn.server.stopNode(2);
            StandIn.await(() -> standIn.client.reactors.getClusters().stream().noneMatch(c -> ports(c).contains(p2)));
            for (Cluster cluster : standIn.client.reactors.getClusters())
                assertEquals(Set.of(p0, p1), ports(cluster));
            for (long i = 0; i < 50; i++) {
                List<Node> replicas = standIn.client.reactors.getCluster(0).getNodes(i);
                assertFalse(replicas.stream().anyMatch(node -> node.getHost().getAddress().getPort() == p2));
                assertEquals(i, StandIn.get(standIn.client.echo(i)));
            }
        }
    }
}
