package com.jalrolix.imdb.cache.data;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An implementation of Table in a KV database.
 * This class contains a map of key and document.
 * The table name is used as an identity.
 */

public class Table {

    private String tableName;

    /**
     * One document per key. Each document is created and filled before it is put into the map.
     */
    private Map<String, MultiBufferDocument> keyToDataMap;

    public Table(String tableName) {
        this.tableName = tableName;
        keyToDataMap = new ConcurrentHashMap<>();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Selection execution
     *
     * @param key the key have to select
     * @return the list of Field
     * @throws ClientException if can't execute selection
     */
    public List<Field> select(String key, List<String> fieldNames) throws ClientException {
        // Find the document which contained fields which need to select
        MultiBufferDocument document = keyToDataMap.get(key);
        if (document == null) {
            // An unknown key returns null, which is different from a list of empty fields for a
            // key that exists.
            return null;
        }
        return document.select(fieldNames);
    }

    /**
     * Insert execution
     *
     * @param key    the key have to insert
     * @param fields the fields in document
     * @throws ClientException if can't execute insert
     */
    public void insert(String key, List<Field> fields) throws ClientException {
        // Find the document which contained fields which need to insert
        MultiBufferDocument document = keyToDataMap.get(key);
        // Insert requires a new key. A conflict inside the fields throws before the put, so the
        // key stays absent.
        if (document == null) {
            document = new MultiBufferDocument();
            document.insert(fields);
            keyToDataMap.put(key, document);
        } else {
            throw new ClientException(ErrorCode.CONFLICT_OPERATION_ON_KEY);
        }
    }

    /**
     * Update execution
     *
     * @param key    the key have to update
     * @param fields the fields in document
     * @throws ClientException if can't execute update
     */
    public void update(String key, List<Field> fields) throws ClientException {
        MultiBufferDocument document = keyToDataMap.get(key);
        // Update works as an upsert: a missing key gets a new document built from the fields.
        if (document == null) {
            document = new MultiBufferDocument();
            document.update(fields);
            keyToDataMap.put(key, document);
        } else {
            document.update(fields);
        }

    }

    /**
     * Delete execution
     *
     * @param key        the key have to delete
     * @param fieldNames the list of field name to execute
     * @throws ClientException if can't execute deletion
     */
    public void delete(String key, List<String> fieldNames) throws ClientException {
        // Find the document which contained fields which need to delete
        MultiBufferDocument document = keyToDataMap.get(key);
        // Deleting from an unknown key does nothing.
        if (document != null) {
            // if no field names are given
            // then remove document by key
            if (fieldNames == null || fieldNames.isEmpty()) {
                keyToDataMap.remove(key);
            } else {
                document.delete(fieldNames);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (String key : keyToDataMap.keySet()) {
            sb.append("\tKey: ").append(key).append(",\n");
            sb.append("\tData:\n");
            // Each line of the document's text is indented two tabs under its key.
            String[] lines = keyToDataMap.get(key).toString().split("\n");
            for (String line : lines) {
                sb.append("\t\t").append(line).append("\n");
            }
        }
        sb.append("\n}\n");
        return sb.toString();
    }


    /**
     * Counts keys only, not fields or bytes.
     */
    public int countDataSize() {
        return keyToDataMap.size();
    }
}
