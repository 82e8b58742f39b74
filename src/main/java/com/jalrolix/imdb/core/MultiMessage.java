/*
 * Message that is also a ReplicatedPayload and supplies a callback taking a String and a Record.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.common.Record;

import java.util.function.BiConsumer;

public interface MultiMessage<T> extends Message<T>, ReplicatedPayload<T> {
    BiConsumer<String, Record> getRecordHandler();
}
