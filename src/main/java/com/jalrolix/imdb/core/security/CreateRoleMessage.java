/*
 * Builds a SECURITY_CREATE_ROLE request from a role name and its privileges, routed by the role
 * name and marked as needing authorization. The reply body is ignored, so read returns null.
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

public class CreateRoleMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {

  private String roleName;
  /**
   * The one-argument constructor supplies an empty list; the two-argument form stores the caller's
   * list reference as given.
   */
  private List<String> privilegeList;

  public CreateRoleMessage(String roleName) {
    this.roleName = roleName;
    this.privilegeList = new ArrayList<String>();
  }

  public CreateRoleMessage(String roleName, List<String> privilegeList) {
    this.roleName = roleName;
    this.privilegeList = privilegeList;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_CREATE_ROLE;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(this.roleName);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // Uses the first node the cluster lists for the role name; an empty list makes get(0) throw.
    return cluster.getNodes(this.roleName).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, this.roleName);
    Serializer.writeStringList(output, privilegeList);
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
