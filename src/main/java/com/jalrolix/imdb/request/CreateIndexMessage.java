/*
 * Builds a request that creates an index on one field of a table and sends it to the cluster
 * leader. write emits the table name, the field name and one value-type byte, in that order. The
 * reply carries no data, so read returns null without consuming input.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.ValueType;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class CreateIndexMessage implements SingleMessage<Void> {
    private final String tableName;
    private final String fieldName;
    private final ValueType valueType;

    public CreateIndexMessage(String tableName, String fieldName, ValueType valueType) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.valueType = valueType;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getLeader();
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.CREATE_INDEX;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, fieldName);
        Serializer.writeByte(output, valueType.get());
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
