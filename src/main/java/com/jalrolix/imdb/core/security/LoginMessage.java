/*
 * Sends a username and password under SECURITY_LOGIN and turns the reply into a LoginResponse that
 * holds a token and its timeout. It chooses no nodes itself and does not ask for authorization.
 */
package com.jalrolix.imdb.core.security;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

import org.pmw.tinylog.Logger;

public class LoginMessage implements ReplicatedMessage<LoginResponse>, SingleMessage<LoginResponse> {

  private String username;

  private String password;

  public LoginMessage(String username, String password) {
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
    Logger.trace("LoginMessage try to write username {}", username);
    // The password is written as a string, while CreateUserMessage and ChangePasswordMessage send
    // passwords as byte arrays.
    Serializer.writeString(output, username);
    Serializer.writeString(output, password);
  }

  @Override
  public LoginResponse read(BytesIn input) throws Exception {
    // The reply layout is a byte array token first, then the timeout as an int.
    byte[] token = Deserializer.readByteArray(input);
    // The int is widened to long; RefreshTokenMessage logs the same field in seconds.
    long timeout = Deserializer.readInt(input);
    Logger.trace("Token received --- timeout {}", timeout);
    return new LoginResponse(token, timeout);
  }

  @Override
  public boolean needAuthorize() {
    return false;
  }
}
