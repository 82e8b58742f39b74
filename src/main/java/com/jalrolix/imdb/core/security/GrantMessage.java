/*
 * Sends a SECURITY_GRANT request that names a role, a privilege and a resource, routed by the role
 * name.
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

public class GrantMessage implements ReplicatedMessage<GrantResponse>, SingleMessage<GrantResponse> {

  private String role;

  private String privilege;

  private String resource;

  public GrantMessage(String role, String privilege, String resource) {
    this.role = role;
    this.privilege = privilege;
    this.resource = resource;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_GRANT;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    // Routing uses only the role, so the privilege and the resource do not affect which nodes
    // receive the grant.
    return cluster.getNodes(this.role);
  }

  @Override
  public Node getNode(Cluster cluster) {
    return cluster.getNodes(this.role).get(0);
  }

  @Override
  public void write(BytesOut output) {
    // The order is role, privilege, resource; swapping these lines changes which value lands in
    // each slot of the payload.
    Serializer.writeString(output, this.role);
    Serializer.writeString(output, this.privilege);
    Serializer.writeString(output, this.resource);
  }

  @Override
  public GrantResponse read(BytesIn input) throws Exception {
    // No bytes are taken from the reply and the result is null.
    return null;
  }
}
