/*
 * Builds a message tagged SECURITY_REVOKE that carries a role name, a privilege and a resource. It
 * resolves target nodes through the cluster by the role name and writes its three strings to the
 * wire. getNode takes the first entry of the same list getNodes asks for.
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

public class RevokeMessage implements ReplicatedMessage<RevokeResponse>, SingleMessage<RevokeResponse> {
  /**
   * The routing key for both node lookups and the first string written. Privilege and resource
   * play no part in choosing nodes.
   */
  private String roleName;
  private String privilege;
  private String resource;

  public RevokeMessage(String roleName, String privilege, String resource) {
    this.roleName = roleName;
    this.privilege = privilege;
    this.resource = resource;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_REVOKE;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(roleName);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // Throws IndexOutOfBoundsException if the cluster returns an empty list for this role name.
    return cluster.getNodes(roleName).get(0);
  }

  @Override
  public void write(BytesOut output) {
    // Field order here is the wire order, so a reader must take role name, then privilege, then
    // resource.
    Serializer.writeString(output, roleName);
    Serializer.writeString(output, privilege);
    Serializer.writeString(output, resource);
  }

  @Override
  public RevokeResponse read(BytesIn input) throws Exception {
    return null;
  }
}
