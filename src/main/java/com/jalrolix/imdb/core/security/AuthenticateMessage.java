/*
 * Describes a SECURITY_LOGIN request that authenticates a user with either an existing session
 * token or a password. The constructor that was used decides which second field follows the
 * username in write. It chooses no node list or node, and it does not parse the reply body.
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

import org.pmw.tinylog.Logger;

public class AuthenticateMessage implements ReplicatedMessage<AuthenticateResponse>, SingleMessage<AuthenticateResponse> {

  private String username;

  /**
   * Set only by the token constructor; when it is non-null, write sends it in place of the
   * password.
   */
  private byte[] sessionToken;

  private String password;

  public AuthenticateMessage(String username, byte[] sessionToken) {
    this.username = username;
    this.sessionToken = sessionToken;
  }

  public AuthenticateMessage(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public MethodID getMethodID() {
    return MethodID.SECURITY_LOGIN;
  }

  @Override
  public List<Node> getNodes(Cluster cluster) {
    return null;
  }

  @Override
  public Node getNode(Cluster cluster) {
    return null;
  }

  @Override
  public void write(BytesOut output) {
    Logger.trace("AuthenticateMessage try to write username {}", username);
    // Both branches write the username first; only the type of the second field differs, raw bytes
    // for a token and a string for a password.
    if (sessionToken != null) {
      Serializer.writeString(output, username);
      Serializer.writeBytes(output, this.sessionToken);
    } else {
      Serializer.writeString(output, username);
      Serializer.writeString(output, password);
    }
  }

  @Override
  public AuthenticateResponse read(BytesIn input) throws Exception {
    return null;
  }

  @Override
  public boolean needAuthorize() {
    return false;
  }
}
