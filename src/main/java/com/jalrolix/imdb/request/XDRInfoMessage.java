/*
 * Asks one host for groups of secondary hosts and decodes them into a two-level Host array wrapped
 * in an XDRResponse. getNode finds the target by host, and write sends no body. read walks an
 * outer count, then for each group an inner count followed by that many hosts, logging each host
 * at trace level.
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

public class XDRInfoMessage implements SingleMessage<XDRResponse> {
    private final Host host;

    public XDRInfoMessage(Host host) {
        this.host = host;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.XDR_INFO;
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
    public void write(BytesOut output) {

    }

    @Override
    public XDRResponse read(BytesIn input) throws Exception {
        int vectorSize = input.readInt();
        // A count of zero returns an empty 0x0 array early and skips the trace log. A negative
        // count makes the array allocation throw.
        if (vectorSize == 0) {
            return new XDRResponse(new Host[0][0]);
        }

        Logger.trace("XDR info: secondary hosts size {}", vectorSize);
        // Rows are left unallocated here because each one is sized by its own count, so groups may
        // differ in length.
        Host[][] hosts = new Host[vectorSize][];
        for (int i = 0; i < vectorSize; i++) {
            int subVectorSize = input.readInt();
            hosts[i] = new Host[subVectorSize];
            for (int j = 0; j < subVectorSize; j++) {
                hosts[i][j] = Deserializer.readHost(input);
                Logger.trace("secondary host {}", hosts[i][j]);
            }
        }

        return new XDRResponse(hosts);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("XDRInfoMessage{");
        sb.append("host=").append(host);
        sb.append('}');
        return sb.toString();
    }
}
