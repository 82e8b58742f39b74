/*
 * Describes one write of a given operation type to a key in a table. The write is routed to the
 * nodes the cluster maps that key to. Fields are copied at construction, and later replacing them
 * through setFields stores the given list as is. The request encoding is opId, a type byte, table,
 * key and the fields. A reply decodes into a WriteResult that holds an error code.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedPayload;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.Serializer;
import com.jalrolix.imdb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

public class WriteOperation implements ReplicatedPayload<WriteResult> {
    private final int opId;
    /**
     * operationType and fields are not final, because setters can replace them after construction.
     */
    private OperationType operationType;
    private final String tableName;
    private final String key;
    private List<Field> fields;

    public WriteOperation(int opId, OperationType operationType, String tableName, String key, List<Field> fields) {
        this.opId = opId;
        this.operationType = operationType;
        this.tableName = tableName;
        this.key = key;
        // Each Field is copied through clone, so later changes to the caller's Field objects do
        // not reach this operation.
        this.fields = cloneFields(fields);
    }

    public static WriteOperation createDeleteOperation(int opId, String tableName, String key, List<String> fields) {
        // A delete carries field names only, converted to Field objects by
        // Util.convertToFieldList.
        return new WriteOperation(opId, OperationType.DELETE, tableName, key, Util.convertToFieldList(fields));
    }


    @Override
    public List<Node> getNodes(Cluster cluster) {
        return cluster.getNodes(getKey());
    }

    public int getOpId() {
        return opId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getKey() {
        return key;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * A null list stays null, and an empty list gives an empty copy. A field whose clone throws is
     * left out, so the copy can be shorter than the original.
     */
    private List<Field> cloneFields(List<Field> originalFields) {
        List<Field> fields = new ArrayList<>();
        if (originalFields == null) return null;
        for (int i = 0; i < originalFields.size(); i++) {

            try {
                fields.add((Field) originalFields.get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }
        return fields;
    }

    @Override
    public void write(BytesOut output) {
        Serializer.writeInt(output, opId);
        // The operation type travels as the byte returned by operationType.get().
        Serializer.writeByte(output, operationType.get());
        Serializer.writeString(output, tableName);
        Serializer.writeString(output, key);
        if (fields == null) {
            Serializer.writeInt(output, 0);
        } else {
            // Null entries are skipped below, so they are not counted either.
            Serializer.writeInt(output, (int) fields.stream().filter(Objects::nonNull).count());
            for (Field field : fields) {
                if (field != null) {
                    Serializer.writeString(output, field.getFieldName());
                    // A delete sends names only. Other types send each name followed by its value
                    // bytes. Example: UPDATE with [a=x, null, b=y] writes count 2, then a, x, b,
                    // y.
                    if (operationType != OperationType.DELETE) {
                        Serializer.writeBytes(output, field.getFieldValue());
                    }
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public WriteResult read(BytesIn input) throws Exception {
        // The reply holds only an error code.
        return new WriteResult(Deserializer.readErrorCode(input));
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("WriteOperation{");
        sb.append("opId=").append(opId);
        sb.append(", operationType=").append(operationType);
        sb.append(", tableName='").append(tableName).append('\'');
        sb.append(", key='").append(key).append('\'');
        sb.append(", fields=").append(fields);
        sb.append('}');
        return sb.toString();
    }
}
