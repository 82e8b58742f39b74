/*
 * Carries a username and a new password under SECURITY_CHANGE_PASSWORD, using the username to pick
 * the nodes that the cluster assigns to that name.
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

public class ChangePasswordMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {

  private String username;
  private byte[] newPassword;

  public ChangePasswordMessage(String username, byte[] newPassword) {
    this.username = username;
    this.newPassword = newPassword;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_CHANGE_PASSWORD;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(this.username);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // Picks the first node in the username's node list; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    return cluster.getNodes(this.username).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, this.username);
    // The new password goes out as raw bytes after the username string, in that order.
    Serializer.writeBytes(output, this.newPassword);
  }

  @Override
  public Void read(BytesIn input) throws Exception {
    return null;
  }
}
