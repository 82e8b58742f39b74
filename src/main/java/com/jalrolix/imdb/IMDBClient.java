/*
 * Defines the asynchronous client contract, in which every data, index and security operation
 * returns a Future. Default methods fill in shorter overloads by passing null field lists, empty
 * lists or a false accumulate flag to the full forms. Grant, revoke and close have do-nothing
 * defaults that implementations can override.
 */
package com.jalrolix.imdb;

import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.common.RecordSet;
import com.jalrolix.imdb.common.ValueType;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.core.security.Role;
import com.jalrolix.imdb.core.security.User;
import com.jalrolix.imdb.secondaryindex.ResultSet;

import io.trane.future.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public interface IMDBClient {
    Future<Long> echo(long msg);

    /*
      CREATE/DROP TABLE
     */
    Future<Void> createTable(String tableName);

    Future<Void> dropTable(String tableName);

    /*
      READ operations
     */
    Future<Record> select(String tableName, String key, List<String> fieldNameList);

    Future<Record> select(String tableName, String key, String jsonData);

    /**
     * The cast to List is needed because null would otherwise be ambiguous between the List and
     * String overloads.
     */
    default Future<Record> select(String tableName, String key) {
        return select(tableName, key, (List<String>) null);
    }

    Future<RecordSet> streamScan(Filter filter, List<String> fieldNameList,
                                 BiConsumer<String, Record> recordHandler);

    /**
     * Passes a null field list, cast to List to choose the right overload.
     */
    default Future<RecordSet> streamScan(Filter filter, BiConsumer<String, Record> recordHandler) {
        return streamScan(filter, (List<String>) null, recordHandler);
    }

    Future<ResultSet<KeyRecord>> scan(Filter filter, List<String> fieldNameList,
                                      BiConsumer<String, Record> recordHandler, boolean accumulate, int maxRecord);

    Future<ResultSet<KeyRecord>> scan(Filter filter, List<String> fieldNameList,
                                      BiConsumer<String, Record> recordHandler, boolean accumulate);

    /**
     * Passes a null field list and accumulate false; the four-argument overload then supplies the
     * default page size.
     */
    default Future<ResultSet<KeyRecord>> scan(Filter filter, BiConsumer<String, Record> recordHandler) {
        return scan(filter, (List<String>) null, recordHandler, false);
    }

    /*
        INDEX operations
     */
    Future<Void> createIndex(String tableName, String fieldName, ValueType valueType);

    Future<Void> dropIndex(String tableName, String fieldName);

    /*
      WRITE operations
     */

    Future<Void> insert(String tableName, String key, List<Field> fields);

    Future<Void> insert(String tableName, String key, String jsonData);

    Future<Void> update(String tableName, String key, List<Field> fields);

    Future<Void> update(String tableName, String key, String jsonData);

    Future<Void> replace(String tableName, String key, List<Field> fields);

    Future<Void> replace(String tableName, String key, String jsonData);

    Future<Void> upsert(String tableName, String key, String jsonData);

    Future<Void> upsert(String tableName, String key, List<Field> fields);

    Future<Void> delete(String tableName, String key, List<String> fieldNameList);

    Future<Void> delete(String tableName, String key, String jsonData);

    /**
     * Passes a null field list, with the cast choosing the List overload over the JSON one.
     */
    default Future<Void> delete(String tableName, String key) {
        return delete(tableName, key, (List<String>) null);
    }

    /*
       TRANSACTION
     */
    Transaction beginTransaction();

    /*
     * USER operations
     */
    Future<Void> changePassword(String username, byte[] newPassword);

    Future<User> readUser(String username);

    Future<Void> createUser(String username, byte[] password, List<String> roleNameList);

    default Future<Void> createUser(String username, byte[] password) {
        // A new empty list lets implementations that check each role name pass with nothing to
        // check.
        return createUser(username, password, new ArrayList<>());
    }

    Future<Void> updateUser(String username, List<String> roleNameList);

    Future<Void> deleteUser(String username);

    /*
     * ROLE operations
     */
    Future<Role> readRole(String roleName);

    Future<Void> createRole(String roleName, List<String> privilegeList);

    default Future<Void> createRole(String roleName) {
        return createRole(roleName, new ArrayList<>());
    }

    Future<Void> updateRole(String roleName, List<String> privilegeList);

    Future<Void> deleteRole(String roleName);

    Future<Void> revokeAllRole(String roleName);

    /*
     * PRIVILEGE operations
     */

    //TODO
    default Future<Void> grant(String roleName, String privilege, String resource) {
        // Completes immediately without sending anything unless an implementation overrides it, as
        // CoordinatorClient does.
        return Future.VOID;
    }

    //TODO
    default Future<Void> revoke(String roleName, String privilege, String resource) {
        // Like grant, it is a completed void Future unless overridden.
        return Future.VOID;
    }

    /**
     * Sends one message to the node it names; scan sessions page through it.
     */
    <T> Future<T> sendSingle(SingleMessage<T> message);

    /**
     * Does nothing by default, and CoordinatorClient does not override it.
     */
    default void close() {
    }

}
