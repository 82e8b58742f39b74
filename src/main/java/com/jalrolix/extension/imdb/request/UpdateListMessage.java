/*
 * Package-private base for requests that change a list of longs held in one field of one key.
 * Subclasses supply only the method ID. This class fixes the wire layout as table, key, field
 * name, then the value list, and routes by key. Replies carry no payload, so read returns null.
 */
package com.jalrolix.extension.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

abstract class UpdateListMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
    private final String tableName;
    private final String key;
    private final String fieldName;
    private final List<Long> values;

    public UpdateListMessage(String tableName, String key, String fieldName, List<Long> values) {
        this.tableName = tableName;
        this.key = key;
        this.fieldName = fieldName;
        this.values = values;
    }
    
    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }
    
    @Override
    public void write(BytesOut out) {
        Serializer.writeString(out, tableName);
        Serializer.writeString(out, key);
        Serializer.writeString(out, fieldName);
        Serializer.writeLongList(out, values);
    }

    @Override
    public Void read(BytesIn in) throws Exception {
        return null;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getNodes(key).get(0);
    }
}
