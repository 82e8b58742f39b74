/*
 * Tracks one reactor's view of the cluster: its node connections, the leader and the replication
 * factor. updateCluster reconciles the node list against a new host list, closing nodes whose host
 * has left and opening nodes for new hosts on this cluster's reactor. When a leader is given, it
 * then rebuilds the partitioner's map. Key and hash lookups go through that map and take the first
 * replica as the primary.
 */
package com.jalrolix.imdb.cluster;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.cluster.partitioner.HashingPartitioner;
import com.jalrolix.imdb.cluster.partitioner.Partitioner;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReactorManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

public class Cluster {

  private final int id;
  /**
   * Copy-on-write list: each iteration sees a snapshot, so removals during an update do not
   * disturb a lookup already running.
   */
  private volatile List<Node> nodes;
  private volatile Node leader;
  private volatile int replicationFactor;
  private final Partitioner partitioner;

  private final ClientConfig config;
  private final ReactorManager reactors;

  private volatile boolean isReady;


  public Cluster(ClientConfig config, ReactorManager reactors, int id)
      throws ClientException {
    this.config = config;
    this.reactors = reactors;
    this.id = id;

    this.nodes = new CopyOnWriteArrayList<>();
    this.partitioner = initPartitioner();
    this.isReady = false;
  }

  Partitioner initPartitioner() {
    return new HashingPartitioner();
  }

  public void updateCluster(Host[] hosts, Host leader, int replicationFactor) throws ClientException {
    // Set first because countMajority reads it: with a factor of 3 the majority is 2, so a single
    // host is rejected.
    this.replicationFactor = replicationFactor;
    if (hosts.length < countMajority()) {
      throw new ClientException(ErrorCode.CLUSTER_NOT_READY);
    }

    /** Remove all nodes not belong to Cluster any more **/
    try {
      // An I/O failure while opening a node is only logged, and the partition map is still rebuilt
      // from whatever nodes were added.
      updateNodes(hosts, leader);
    } catch (IOException e) {
      Logger.warn("UPDATE HOST ERROR HERE with hosts {} Error: {}", Arrays.asList(hosts), e);
    }

    //TODO: Build Partition Map. Update when changes
    if (leader != null) {
      this.partitioner.buildPartitionMap(this.nodes, replicationFactor);
    }
  }

  private void updateNodes(Host[] hosts, Host leader) throws IOException {
    if (hosts == null) {
      this.leader = null;
      this.nodes.clear();
      this.isReady = false;
      return;
    }

    // Closes each node before dropping it, so the connections for departed hosts are released.
    nodes.removeIf(node -> {
      if (!isNodeWithin(node, hosts)) {
        node.close();
        return true;
      }
      return false;
    });

    for (Host host : hosts) {
      Node node = getNode(host);
      // If the leader is not among the hosts, the previous leader reference is kept.
      if (host.equals(leader)) {
        this.leader = node;
      }
    }

    // Reached only when every host has a node; an IOException from getNode leaves the ready flag
    // unchanged.
    this.isReady = true;
  }

  /**
   * Reuses the node whose host matches; otherwise it opens one on this cluster's reactor and
   * appends it.
   */
  public Node getNode(Host host) throws IOException {
    Optional<Node> nodeOptional = nodes.stream().filter(node -> node.getHost().equals(host)).findFirst();
    if (nodeOptional.isPresent()) {
      return nodeOptional.get();
    }

    Node node = createNewNode(host);
    nodes.add(node);
    return node;
  }

  public void removeNode(Host host) {
    nodes.removeIf(node -> {
      if (node.getHost().equals(host)) {
        node.close();
        return true;
      }
      return false;
    });
  }

  private boolean isNodeWithin(Node node, Host[] hosts) {
    for (Host host : hosts) {
      if (node.getHost().equals(host)) {
        return true;
      }
    }
    return false;
  }

  private boolean isHostWithin(Host host, List<Node> nodes) {
    return nodes.stream().anyMatch(node -> node.getHost().equals(host));

  }

  public List<Node> getAllNodes() {
    return nodes;
  }

  public final Node getLeader() {
    return leader;
  }

  public int getReplicationFactor() {
    return replicationFactor;
  }

  protected ReactorManager getReactors() { return reactors; }

  protected Node createNewNode(Host host) throws IOException {
    return new Node(host, reactors, reactors.getReactor(id), config);
  }

  public List<Node> getNodes(String key) {
    return partitioner.getReplicas(key);
  }

  public List<Node> getNodes(long hash) {
    return partitioner.getReplicas(hash);
  }

  /**
   * Returns the first replica, or null when the partitioner gives none.
   */
  public Node getNode(String key) {
    List<Node> nodes = getNodes(key);
    if (nodes == null || nodes.isEmpty()) {
      return null;
    }
    return nodes.get(0);
  }

  public Node getNode(long hash) {
    List<Node> nodes = getNodes(hash);
    if (nodes == null || nodes.isEmpty()) {
      return null;
    }
    return nodes.get(0);
  }

  /**
   * Drops and closes the node for this host and marks the cluster not ready until the next
   * updateNodes.
   */
  public void setPending(Host host) {
    removeNode(host);
    this.isReady = false;
  }

  public boolean isReady() {
    return this.isReady;
  }

  public int countMajority() {
    return (replicationFactor >> 1) + 1;
  }

  /**
   * For a factor of 5, 15 shifted right by 2 is 3, giving 4; for a factor of 3 it gives 3.
   */
  public int countFastPathThreshold() {
    return ((3 * replicationFactor) >> 2) + 1; // (((3 * replicationFactor) / 4) + 1)
  }

  public void close() {
    for (Node node : nodes) {
      node.close();
    }
  }

}
