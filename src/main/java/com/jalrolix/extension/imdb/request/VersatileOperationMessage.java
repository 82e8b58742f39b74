/*
 * Request that applies a list of FieldExt operations to one key in a single message. It is
 * replicated to every node the cluster lists for the key, or sent to just the first of them as a
 * single message. The write method encodes table and key, then the FieldExt list as a count
 * followed by each entry. Replies have no payload, so read returns null.
 */
package com.jalrolix.extension.imdb.request;

import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.extension.imdb.protocol.SerializerEx;
import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class VersatileOperationMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
    private final String tableName;
    private final String key;
    private final List<FieldExt> fieldExtList;

    public VersatileOperationMessage(String tableName, String key, List<FieldExt> fieldExtList) {
        this.tableName = tableName;
        this.key = key;
        this.fieldExtList = fieldExtList;
    }

    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.VERSATILE_OPERATION;
    }
    
    @Override
    public void write(BytesOut out) {
        Serializer.writeString(out, tableName);
        Serializer.writeString(out, key);
        // A null list still produces a valid count of 0 on the wire.
        SerializerEx.writeFieldExtList(out, fieldExtList);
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
