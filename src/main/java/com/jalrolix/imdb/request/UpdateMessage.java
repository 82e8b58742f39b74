/*
 * Updates fields of a keyed record in a table. It writes the table name, the key and the field
 * list, and it can target every replica of the key or only the first one. The reply has no body,
 * so read returns null.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class UpdateMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
    private final String tableName;
    private final String key;
    private final List<Field> fields;

    public UpdateMessage(String tableName, String key, List<Field> fields) {
        this.tableName = tableName;
        this.key = key;
        this.fields = fields;
    }

    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.UPDATE;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, key);
        Serializer.writeFieldList(output, fields);
    }

    @Override
    public Void read(BytesIn input) throws Exception {
        return null;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("UpdateMessage{");
        sb.append("tableName='").append(tableName).append('\'');
        sb.append(", key='").append(key).append('\'');
        sb.append(", fields=").append(fields);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getNodes(key).get(0);
    }
}
