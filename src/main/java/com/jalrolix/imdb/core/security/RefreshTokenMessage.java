/*
 * Requests a fresh token under SECURITY_REFRESH_TOKEN and decodes the reply the same way
 * LoginMessage does, into a LoginResponse with a token and a timeout. It needs authorization and
 * chooses no nodes itself.
 */
package com.jalrolix.imdb.core.security;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

import org.pmw.tinylog.Logger;

public class RefreshTokenMessage implements ReplicatedMessage<LoginResponse>, SingleMessage<LoginResponse> {

    private byte[] oldToken;

    public RefreshTokenMessage(byte[] oldToken) {
        this.oldToken = oldToken;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.SECURITY_REFRESH_TOKEN;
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

    }

    @Override
    public LoginResponse read(BytesIn input) throws Exception {
        // Same reply layout as LoginMessage: the token bytes, then an int timeout.
        byte[] token = Deserializer.readByteArray(input);
        // The timeout arrives as an int and is widened to long; the log line labels it in seconds.
        long timeout = Deserializer.readInt(input);
        Logger.error("Token refreshed --- timeout {}(s)", timeout);
        return new LoginResponse(token, timeout);
    }

    @Override
    public boolean needAuthorize() {
        return true;
    }
}
