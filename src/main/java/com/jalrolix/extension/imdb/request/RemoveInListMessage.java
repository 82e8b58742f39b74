/*
 * A list-update request that carries the REMOVE_IN_LIST method ID. It inherits the table, key,
 * field and value-list encoding, along with key-based routing, from UpdateListMessage.
 */
package com.jalrolix.extension.imdb.request;

import com.jalrolix.imdb.protocol.MethodID;

import java.util.List;

public class RemoveInListMessage extends UpdateListMessage {

    public RemoveInListMessage(String tableName, String key, String fieldName, List<Long> values) {
        super(tableName, key, fieldName, values);
    }
    
    @Override
    public MethodID getMethodID() {
        return MethodID.REMOVE_IN_LIST;
    }
}
