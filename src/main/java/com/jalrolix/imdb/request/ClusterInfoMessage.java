/*
 * Asks one specific host for cluster metadata and decodes the reply into a ClusterResponse.
 * getNode finds the target by host, and write sends no body. read then parses, in a fixed order,
 * the index, term, leader, replication factor and a counted list of hosts. needAuthorize returns
 * false for this request.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;

import java.io.IOException;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

import org.pmw.tinylog.Logger;

public class ClusterInfoMessage implements SingleMessage<ClusterResponse> {
    private final Host host;

    public ClusterInfoMessage(Host host) {
        this.host = host;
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
    public MethodID getMethodID() {
        return MethodID.CLUSTER_INFO;
    }

    @Override
    public void write(BytesOut output) {
        
    }

    @Override
    public ClusterResponse read(BytesIn input) throws Exception {
        long index = input.readLong();
        long term = input.readLong();
        Host leader = Deserializer.readHost(input);
        int replicationFactor = input.readInt();

        // The host list has a length prefix. A count of 0 gives an empty array, and a negative
        // count makes the array allocation throw NegativeArraySizeException.
        int vectorSize = input.readInt();
        Host[] hosts = new Host[vectorSize];
        for (int i = 0; i < vectorSize; i++) {
            hosts[i] = Deserializer.readHost(input);
            Logger.trace("Host {}", hosts[i]);
        }

        return new ClusterResponse(replicationFactor, index, term, leader, hosts, false);
    }

    @Override
    public boolean needAuthorize() {
        return false;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ClusterInfoMessage{");
        sb.append("host=").append(host);
        sb.append('}');
        return sb.toString();
    }
}
