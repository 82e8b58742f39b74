/*
 * Deletes named fields of one keyed record in a table. The request can go to every node that holds
 * the key through getNodes, or only to the first of them through getNode. The payload is the table
 * name, the key and the list of field names, and the reply is empty.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class DeleteMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
    private final String tableName;
    private final String key;
    private final List<String> fields;

    public DeleteMessage(String tableName, String key, List<String> fields) {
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
        return MethodID.DELETE;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, key);
        Serializer.writeStringList(output, fields);
    }

    @Override
    public Void read(BytesIn input) throws Exception {
        return null;
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getNodes(key).get(0);
    }
}
