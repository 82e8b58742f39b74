/*
 * Sends a drop-table request to the cluster leader carrying only the table name. No reply data is
 * decoded.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class DropTableMessage implements SingleMessage<Void> {
    private final String tableName;

    public DropTableMessage(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getLeader();
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.DROP;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
    }

    @Override
    public Void read(BytesIn input) throws Exception {
        return null;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DropTableMessage{");
        sb.append("tableName='").append(tableName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
