/*
 * A list-update request that carries the ADD_TO_LIST method ID. Its fields, key-based routing and
 * wire encoding all come from UpdateListMessage.
 */
package com.jalrolix.extension.imdb.request;

import com.jalrolix.imdb.protocol.MethodID;

import java.util.List;

public class AddToListMessage extends UpdateListMessage {

    public AddToListMessage(String tableName, String key, String fieldName, List<Long> values) {
        super(tableName, key, fieldName, values);
    }

    @Override
    public MethodID getMethodID() {
        return MethodID.ADD_TO_LIST;
    }
}
