/*
 * Asks for a role by name under SECURITY_READ_ROLE and decodes the reply into a ReadRoleResponse
 * that lists the role's privileges. The role name also selects the target nodes.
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

public class ReadRoleMessage implements ReplicatedMessage<ReadRoleResponse>, SingleMessage<ReadRoleResponse> {

  private String name;

  public ReadRoleMessage(String name) {
    this.name = name;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_READ_ROLE;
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
    Serializer.writeString(output, name);
  }

  @Override
  public ReadRoleResponse read(BytesIn input) throws Exception {
    List<String> privileges = new ArrayList<String>();
    // The reply starts with an int count followed by that many strings; a count of zero or less
    // gives an empty list.
    int privilegeListSize = Deserializer.readInt(input);
    for (int i = 0; i < privilegeListSize; i++) {
      privileges.add(Deserializer.readString(input));
    }
    return new ReadRoleResponse(privileges);
  }

  /**
   * Unlike ReadUserMessage, this read does not ask for authorization.
   */
  @Override
  public boolean needAuthorize() {
    return false;
  }
}
