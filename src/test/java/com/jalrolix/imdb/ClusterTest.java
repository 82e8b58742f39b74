/*
 * Checks how the client follows cluster membership from a three-node StandIn. From one seed it
 * must find every node, the leader and the replication factor. Polling must drop a stopped node
 * from every view while a replica list already handed out stays as it was. A seed that fails one
 * term poll must come back into the views and their partitions. ports turns a cluster view into a
 * set of node ports, so views compare as sets.
 */
package com.jalrolix.imdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.protocol.MethodID;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ClusterTest {

    static Set<Integer> ports(Cluster cluster) {
        return cluster.getAllNodes().stream().map(node -> node.getHost().getAddress().getPort()).collect(Collectors.toSet());
    }

    @Test
    void oneSeedDiscoversTheClusterAndPollingDropsAStoppedNode() throws Exception {
        try (StandIn standIn = new StandIn(3, 2)) {
            int p0 = standIn.server.port(0), p1 = standIn.server.port(1), p2 = standIn.server.port(2);
            // A replica list handed out before the rebuild stays as it was.
            List<Node> held = IntStream.range(0, 100).mapToObj(i -> standIn.client.reactors.getCluster(0).getNodes("k" + i))
                    .filter(replicas -> replicas.stream().anyMatch(node -> node.getHost().getAddress().getPort() == p2))
                    .findFirst().orElseThrow();
            // The copy lets the later assertEquals catch any in-place change to held after the
            // stopped node is removed.
            List<Node> heldCopy = new ArrayList<>(held);
            for (Cluster cluster : standIn.client.reactors.getClusters()) {
                assertEquals(Set.of(p0, p1, p2), ports(cluster));
                // The node on the first port leads, and the replication factor equals the second
                // StandIn argument, 2.
                assertEquals(new Host("127.0.0.1", p0), cluster.getLeader().getHost());
                assertEquals(2, cluster.getReplicationFactor());
            }

            standIn.server.stopNode(2);
            // Waits until no cluster view still lists the stopped node's port.
            StandIn.await(() -> standIn.client.reactors.getClusters().stream().noneMatch(c -> ports(c).contains(p2)));
            for (Cluster cluster : standIn.client.reactors.getClusters())
                assertEquals(Set.of(p0, p1), ports(cluster));
            assertEquals(heldCopy, held);
            // Keys 0 to 49 must now map only to live replicas, and echo must still return each
            // value sent.
            for (long i = 0; i < 50; i++) {
                List<Node> replicas = standIn.client.reactors.getCluster(0).getNodes(i);
                assertFalse(replicas.stream().anyMatch(node -> node.getHost().getAddress().getPort() == p2));
                assertEquals(i, StandIn.get(standIn.client.echo(i)));
            }
        }
    }

    @Test
    void aSeedThatFailsOneTermPollIsBackInTheClusterAndItsPartitions() throws Exception {
        try (StandIn standIn = new StandIn(3, 1)) {
            int p0 = standIn.server.port(0);
            // Makes node 0 answer its next CLUSTER_TERM call with CLUSTER_NOT_READY, once.
            standIn.server.failNext(0, MethodID.CLUSTER_TERM, ErrorCode.CLUSTER_NOT_READY, 1);
            // Polls come once a second.
            Thread.sleep(3000);
            // Node 0 must be back in every view, and none of the replicas for keys k0 to k199 may
            // be a closed node.
            assertTrue(StandIn.await(() -> standIn.client.reactors.getClusters().stream().allMatch(cluster ->
                    ports(cluster).contains(p0) && IntStream.range(0, 200)
                            .allMatch(i -> cluster.getNodes("k" + i).stream().noneMatch(Node::isClosed)))));
            for (long i = 0; i < 20; i++)
                assertEquals(i, StandIn.get(standIn.client.echo(i)));
        }
    }
}
