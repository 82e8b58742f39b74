/*
 * Builds a SECURITY_CREATE_USER request that carries a username, a password as bytes and the role
 * names to assign. It is routed by the username and marked as needing authorization.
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

public class CreateUserMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {

  private String username;

  private byte[] password;

  /**
   * The two-argument constructor sets this to an empty list, so write has a list to serialize
   * unless a caller passes null.
   */
  private List<String> roleNameList;

  public CreateUserMessage(String username, byte[] password) {
    this.username = username;
    this.password = password;
    this.roleNameList = new ArrayList<String>();
  }

  public CreateUserMessage(String username, byte[] password, List<String> roleNameList) {
    this.username = username;
    this.password = password;
    this.roleNameList = roleNameList;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_CREATE_USER;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(this.username);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // First node of the username's list; get(0) throws if the list is empty.
    return cluster.getNodes(this.username).get(0);
  }

  @Override
  public void write(BytesOut output) {
    // Writes the username, then the password bytes, then the role name list; changing this order
    // changes the payload layout.
    Serializer.writeString(output, this.username);
    Serializer.writeBytes(output, this.password);
    Serializer.writeStringList(output, this.roleNameList);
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
