/*
 * Request that writes one key with a version and two field lists, one of FieldExt entries and one
 * of plain Field entries. Replication goes to every node the cluster lists for the key. The write
 * method encodes table, key, version, the FieldExt list and then the Field list, so a reader must
 * consume them in that order. The reply carries no payload.
 */
package com.jalrolix.extension.imdb.request;

import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.extension.imdb.protocol.SerializerEx;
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

public class AlternativeWriteMessage implements ReplicatedMessage<Void>, SingleMessage<Void> {
    private final String tableName;
    private final String key;
    private final long version;
    private final List<FieldExt> fieldExtList;
    private final List<Field> fieldList;

    public AlternativeWriteMessage(String tableName, String key, long version, List<FieldExt> fieldExtList, List<Field> fieldList) {
        this.tableName = tableName;
        this.key = key;
        this.version = version;
        this.fieldExtList = fieldExtList;
        this.fieldList = fieldList;
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.ALTERNATIVE_WRITE;
    }
    
    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }

    @Override
    public Node getNode(Cluster cluster) {
        return cluster.getNodes(key).get(0);
    }

    @Override
    public void write(BytesOut out) {
        Serializer.writeString(out, tableName);
        Serializer.writeString(out, key);
        Serializer.writeLong(out, version);
        // A null FieldExt list goes out as count 0 through SerializerEx.
        SerializerEx.writeFieldExtList(out, fieldExtList);
        Serializer.writeFieldList(out, fieldList);
    }

    @Override
    public Void read(BytesIn in) throws Exception {
        return null;
    }
}
