/*
 * Removes the index on one field of a table by sending the table name and field name to the
 * cluster leader. The reply has no body, so read returns null.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class DropIndexMessage implements SingleMessage<Void> {
    private final String tableName;
    private final String fieldName;

    public DropIndexMessage(String tableName, String fieldName) {
        this.tableName = tableName;
        this.fieldName = fieldName;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getLeader();
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.DROP_INDEX;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, fieldName);
    }

    @Override
    public Void read(BytesIn input) throws Exception {
        return null;
    }

    @Override
    public String toString() {
        return "DropIndexMessage{" +
                "tableName='" + tableName + '\'' +
                ", fieldName='" + fieldName + '\'' +
                '}';
    }
}
