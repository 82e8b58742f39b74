/*
 * Asks one specific host for two long values and returns them as a Pair. Routing is by host
 * through getNode, the request body is empty, and needAuthorize returns false.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.common.Pair;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;

import java.io.IOException;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class ClusterTermMessage implements SingleMessage<Pair<Long, Long>> {
    private final Host host;

    public ClusterTermMessage(Host host) {
        this.host = host;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.CLUSTER_TERM;
    }

    @Override
    public void write(BytesOut output) {

    }

    @Override
    public Pair<Long, Long> read(BytesIn input) throws Exception {
        return new Pair<>(input.readLong(), input.readLong());
    }

    @Override
    public Node getNode(Cluster cluster) {
        try {
            return cluster.getNode(host);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean needAuthorize() {
        return false;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ClusterTermMessage{");
        sb.append("host=").append(host);
        sb.append('}');
        return sb.toString();
    }
}
