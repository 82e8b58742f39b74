/*
 * Sends one long value to a node and decodes one long from the reply, which makes it a simple
 * round-trip check. The target node is picked from the long value itself through the cluster's
 * lookup.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public final class EchoMessage implements SingleMessage<Long> {
    private final long message;

    public EchoMessage(long message) {
        this.message = message;
    }

    /**
     * Boxes the stored primitive into a Long on each call.
     */
    public Long getMessage() {
        return message;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.ECHO;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeLong(output, message);
    }

    @Override
    public Long read(BytesIn input) throws Exception {
        return Deserializer.readLong(input);
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getNode(message);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EchoMessage{");
        sb.append("message=").append(message);
        sb.append('}');
        return sb.toString();
    }
}
