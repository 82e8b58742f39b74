/*
 * Sends a SECURITY_DELETE_ROLE request whose payload is only the role name, which also selects the
 * target nodes through the cluster.
 */
package com.jalrolix.imdb.core.security;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class DeleteRoleMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {

  private String roleName;

  public DeleteRoleMessage(String roleName) {
    this.roleName = roleName;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_DELETE_ROLE;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(this.roleName);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // Takes the first of the role name's nodes; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    return cluster.getNodes(this.roleName).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, this.roleName);
  }

  @Override
  public Void read(BytesIn input) throws Exception {
    // The reply body is not parsed, so the Void result is null.
    return null;
  }

}
