/*
 * Sends a SECURITY_DELETE_USER request with only the username as payload. It is routed by that
 * username and marked as needing authorization.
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

public class DeleteUserMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {

  private String username;

  public DeleteUserMessage(String username) {
    this.username = username;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_DELETE_USER;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    // When the message is sent through VoidReplicatedRequest, the size of this list sets how many
    // replies it waits for.
    return cluster.getNodes(this.username);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // First node of the username's list; an empty list makes get(0) throw.
    return cluster.getNodes(this.username).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, this.username);
  }

  @Override
  public Void read(BytesIn input) throws Exception {
    // Nothing is read from the reply, and the Void result is null.
    return null;
  }

  @Override
  public boolean needAuthorize() {
    return true;
  }
}
