/*
 * Describes a read of selected fields of one key in a table. The operation is routed to the nodes
 * the cluster maps that key to. write sends opID, table, key and field names. read decodes the
 * reply as a versioned document wrapped in a SelectResponse.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedPayload;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.Serializer;
import com.jalrolix.imdb.request.SelectResponse;

import java.util.List;
import java.util.stream.Collectors;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class ReadOperation implements ReplicatedPayload<SelectResponse> {
    private final int opID;
    private final String tableName;
    private final String key;
    /**
     * Null when create was given no fields.
     */
    private final List<String> fieldNameList;

    ReadOperation(int opID, String tableName, String key, List<String> fieldNameList) {
        this.opID = opID;
        this.tableName = tableName;
        this.key = key;
        this.fieldNameList = fieldNameList;
    }

    static ReadOperation create(int opId, String tableName, String key, List<Field> fields) {
        // Only the field names are kept. Any values carried by the Field objects are dropped.
        return new ReadOperation(opId, tableName, key, fields == null ? null : fields.stream().map(Field::getFieldName).collect(Collectors.toList()));
    }

    public String getKey() {
        return key;
    }

    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(key);
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeInt(output, opID);
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, key);
        // Field names go last, after opID, table name and key, in that order.
        Serializer.writeStringList(output, fieldNameList);

    }

    @Override
    @SuppressWarnings("unchecked")
    public SelectResponse read(BytesIn input) throws Exception {
        // The reply is decoded the same way whatever fieldNameList requested.
        return new SelectResponse(Deserializer.readDocumentWithVersion(input));

    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ReadOperation{");
        sb.append("opID=").append(opID);
        sb.append(", tableName='").append(tableName).append('\'');
        sb.append(", key='").append(key).append('\'');
        sb.append(", fieldNameList=").append(fieldNameList);
        sb.append('}');
        return sb.toString();
    }
}
