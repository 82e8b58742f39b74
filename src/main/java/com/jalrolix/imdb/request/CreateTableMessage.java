/*
 * Sends a create-table request to the cluster leader carrying only the table name. The reply has
 * no body, and read returns null without reading input.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class CreateTableMessage implements SingleMessage<Void> {
    private final String tableName;

    public CreateTableMessage(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getLeader();
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.CREATE;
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
        final StringBuffer sb = new StringBuffer("CreateTableMessage{");
        sb.append("tableName='").append(tableName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
