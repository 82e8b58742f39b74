/*
 * Asks for a user by name under SECURITY_READ_USER and is marked as needing authorization. It
 * decodes the reply into the user's role names, wrapped in a ReadUserResponse.
 */
package com.jalrolix.imdb.core.security;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.ArrayList;
import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class ReadUserMessage implements ReplicatedMessage<ReadUserResponse>, SingleMessage<ReadUserResponse> {

  private String name;

  public ReadUserMessage(String name) {
    this.name = name;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_READ_USER;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return cluster.getNodes(this.name);
  }

  @Override
  public Node getNode(Cluster cluster) {
    // First node for the name; get(0) throws on an empty list.
    return cluster.getNodes(this.name).get(0);
  }

  @Override
  public void write(BytesOut output) {
    Serializer.writeString(output, this.name);
  }

  @Override
  public ReadUserResponse read(BytesIn input) throws Exception {
    // For example, a count of 2 followed by two strings gives a two-element list in the order the
    // strings arrived.
    List<String> roleNameList = new ArrayList<String>();
    // The list is prefixed by a count: one int, then that many strings read in order; a count of
    // zero or less gives an empty list.
    int roleNameListSize = Deserializer.readInt(input);
    for (int i = 0; i < roleNameListSize; i++) {
      roleNameList.add(Deserializer.readString(input));
    }
    return new ReadUserResponse(roleNameList);
  }

  @Override
  public boolean needAuthorize() {
    return true;
  }
}
