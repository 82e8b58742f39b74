/*
 * Builds a SECURITY_UPDATE_USER message that carries a username and a list of role names, and
 * flags it as needing authorization. Target nodes come from the cluster keyed by the username.
 * getNode takes the first entry of the list getNodes would return, and write sends the username
 * followed by the role-name list.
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

public class UpdateUserMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
  private String username;
  private List<String> roleNameList;

  public UpdateUserMessage(String username) {
    this.username = username;
    this.roleNameList = new ArrayList<>();
  }

  /**
   * The given list is stored by reference, so caller changes before write is called are
   * serialized.
   */
  public UpdateUserMessage(String username, List<String> roleNameList) {
    this.username = username;
    this.roleNameList = roleNameList;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_UPDATE_USER;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(username);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // Throws IndexOutOfBoundsException if the cluster yields an empty node list for this username.
    return cluster.getNodes(username).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, username);
    // The single-argument constructor leaves this an empty list rather than null.
    Serializer.writeStringList(output, roleNameList);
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
