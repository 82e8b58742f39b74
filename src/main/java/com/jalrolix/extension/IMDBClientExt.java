/*
 * Declares the extended client operations layered on the base IMDBClient. They cover counter
 * increase, per-field versatile writes, versioned alternative writes, multi-key reads and adding
 * or removing long values in list fields, and each returns a Future that completes asynchronously.
 */
package com.jalrolix.extension;

import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.imdb.IMDBClient;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;

import io.trane.future.Future;

import java.util.List;

public interface IMDBClientExt extends IMDBClient {
    Future<Long> increase(String tableName, String key, String fieldName, long incValue);
    Future<Void> write(String tableName, String key, List<FieldExt> fieldExtList);
    Future<Void> alternativeWrite(String tableName, String key, long version, List<FieldExt> fieldExtList, List<Field> defaultFieldList);
    Future<List<Record>> batch(String tableName, List<String> key, List<String> cols);
    Future<Void> addToList(String tableName, String key, String fieldName, List<Long> values);
    Future<Void> removeInList(String tableName, String key, String fieldName, List<Long> values);
}
