/*
 * Declares operations staged inside one client transaction. Reads return futures that hold a
 * Record, writes return nothing and report problems as ClientException, and commit or abort return
 * futures that complete when the transaction ends. In MainTest the select futures are read only
 * after commit completes.
 */
package com.jalrolix.imdb;

import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;

import io.trane.future.Future;

import java.util.List;

public interface Transaction {


    Future<Record> select(String tableName, String key, List<String> fieldNames);


    Future<Record> select(String tableName, String key, String fieldNames);


    default Future<Record> select(String tablename, String key) {
        // The cast picks the List overload, because a bare null would match both the List and
        // String versions; a null list stands for a read with no field names given.
        return select(tablename, key, (List<String>)null );
    }


    void insert(String tablename, String key, List<Field> fields) throws ClientException;


    void insert(String tablename, String key, String value) throws ClientException;



    void delete(String tablename, String key, List<String> fieldName) throws ClientException;


    void delete(String tablename, String key, String fieldName) throws ClientException;


    default void delete(String tablename, String key) throws  ClientException{
        // Uses the same cast as the select default, passing a null field list when no field names
        // are given.
        delete(tablename, key, (List<String>)null );
    }


    void update(String tableName, String key, List<Field> fieldList) throws ClientException;


    void update(String tableName, String key, String value) throws ClientException;


    void upsert(String tableName, String key, String value) throws ClientException;


    void upsert(String tableName, String key, List<Field> value) throws ClientException;

    Future<Void> commit();

    Future<Void> abort();
}
