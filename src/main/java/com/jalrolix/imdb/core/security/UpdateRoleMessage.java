/*
 * Builds a SECURITY_UPDATE_ROLE message that carries a role name and its privilege list, and marks
 * it as needing authorization. Target nodes are found through the cluster by that name. getNode
 * picks the first entry of the same list getNodes requests, and write emits the name before the
 * list.
 */
package com.jalrolix.imdb.core.security;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.ArrayList;
import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class UpdateRoleMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
  private String name;
  private List<String> privileges;

  public UpdateRoleMessage(String name) {
    this.name = name;
    privileges = new ArrayList<>();
  }

  /**
   * The first argument becomes both the routing key and the first value written.
   */
  public UpdateRoleMessage(String username, List<String> privileges) {
    this.name = username;
    this.privileges = privileges;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_UPDATE_ROLE;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(name);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // Fails with IndexOutOfBoundsException when the cluster has no nodes for the name.
    return cluster.getNodes(name).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, name);
    // The name-only constructor leaves this list empty rather than null, so it reaches the
    // serializer as an empty list.
    Serializer.writeStringList(output, privileges);
  }

  @Override
  public Void read(BytesIn input) throws Exception {
    return null;
  }

  @Override
  public boolean needAuthorize() {
    return true;
  }
}
