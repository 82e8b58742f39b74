/*
 * Exercises the extension client against a one-node StandInServer with a single table "t": counter
 * increments, the majority rule for increment replies, multi-operation path writes,
 * version-checked writes, ordered batch reads, long-list edits and path checks. start creates the
 * server, client and table once and stop closes them, so all tests share the table and write under
 * their own keys.
 */
package com.jalrolix.extension;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.extension.imdb.common.PathExt;
import com.jalrolix.extension.imdb.common.VersatileOperationType;
import com.jalrolix.extension.imdb.request.IncrementMessage;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.StandIn;
import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;
import com.jalrolix.standin.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavaClientExtTest {
    private static StandInServer server;
    private static JavaClientExt client;

    @BeforeAll
    static void start() throws Exception {
        // A third argument of true gives a server that demands a token (see RoleTest), so with
        // false no authentication is needed here.
        server = StandInServer.start(1, 1, false, 3600);
        client = new JavaClientExt(new ClientConfig(), StandIn.seed(server));
        get(client.createTable("t"));
    }

    @AfterAll
    static void stop() {
        client.close();
        server.close();
    }

    private static FieldExt op(VersatileOperationType type, String path, long value) {
        return new FieldExt(type, path, value);
    }

    private static FieldExt op(VersatileOperationType type, String path, List<Long> values) {
        return new FieldExt(type, path, values);
    }

    @Test
    void increaseCountsFromZeroAndReturnsTheNewValue() throws Exception {
        get(client.insert("t", "counter", List.of(new Bin("name", "c"))));
        // hits does not exist yet and counts from 0; each call returns the value after the change:
        // 0+5=5, 5-3=2 (read back as 2), 2-22=-20, -20+1=-19.
        assertEquals(5L, get(client.increase("t", "counter", "hits", 5)));
        assertEquals(2L, get(client.increase("t", "counter", "hits", -3)));
        assertEquals(2L, get(client.select("t", "counter")).getLong("hits"));
        assertEquals(-20L, get(client.increase("t", "counter", "hits", -22)));
        assertEquals(-19L, get(client.increase("t", "counter", "hits", 1)));
        assertError(ErrorCode.KEY_NOT_EXIST, client.increase("t", "missing", "hits", 1));
    }

    @Test
    void incrementMajorityRule() {
        // decideFinalResult returns the value held by more than half of the replies: 5 appears
        // twice in three, so 5. In a one-to-one split no value holds a majority, and an empty list
        // has none, so both give null.
        IncrementMessage message = new IncrementMessage("t", "k", "f", 1, 2);
        assertEquals(5L, message.decideFinalResult(List.of(5L, 7L, 5L)));
        assertNull(message.decideFinalResult(List.of(5L, 7L)));
        assertNull(message.decideFinalResult(List.of()));
    }

    @Test
    void versatileWriteAppliesEachOperation() throws Exception {
        get(client.insert("t", "doc", "{\"delta\":-18,\"n\":10,\"tags\":[1,2],\"list\":[1,2,3,2],\"nested\":{\"x\":4}}"));
        String nestedX = new PathExt("nested", PathExt.PathExtTag.NORMAL).addFieldName("x").toString();
        get(client.write("t", "doc", List.of(
                new FieldExt(VersatileOperationType.UPDATE, "$.name", IMDBEncodeDecoder.getInstance().encodeString("Ann")),
                op(VersatileOperationType.ADD, "$.tags", List.of(3L)),
                op(VersatileOperationType.REMOVE, "$.list", 2L),
                op(VersatileOperationType.INCREMENT, "$.n", 5L),
                op(VersatileOperationType.MULTIPLE, nestedX, 3L))));
        get(client.write("t", "doc", List.of(
                op(VersatileOperationType.ADD_DISTINCT, "$.tags", List.of(2L, 4L)),
                op(VersatileOperationType.SUBTRACT, "$.n", 3L),
                op(VersatileOperationType.DIV, nestedX, 4L))));
        get(client.write("t", "doc", List.of(op(VersatileOperationType.REMOVE_IN_LIST, "$.tags", List.of(1L, 4L)))));

        // Trace: tags [1,2] plus 3 is [1,2,3], ADD_DISTINCT adds only 4 because 2 is already
        // there, then removing 1 and 4 leaves [2,3]. REMOVE drops every 2 from [1,2,3,2], giving
        // [1,3]. n goes 10+5-3=12, nested.x goes 4*3/4=3, and delta is untouched.
        Record record = get(client.select("t", "doc"));
        assertEquals("Ann", record.getString("name"));
        assertEquals(List.of(2, 3), record.getList("tags"));
        assertEquals(List.of(1, 3), record.getList("list"));
        assertEquals(12L, record.getLong("n"));
        assertEquals(Map.of("x", 3), record.getMap("nested"));
        assertEquals(-18L, record.getLong("delta"));
        // Removing from a field the record does not have fails with FIELD_NOT_EXIST instead of
        // succeeding with no change.
        assertError(ErrorCode.FIELD_NOT_EXIST, client.write("t", "doc", List.of(op(VersatileOperationType.REMOVE, "$.absent", 1L))));
    }

    @Test
    void alternativeWriteByVersion() throws Exception {
        get(client.insert("t", "alt", List.of(new Bin("n", 1L))));
        // The write is applied only when this version matches the stored one. Repeating it with
        // the now stale version fails with DOCUMENT_VERSION_EXISTED.
        long version = get(client.select("t", "alt")).getVersion();
        List<FieldExt> ops = List.of(op(VersatileOperationType.INCREMENT, "$.n", 1L));
        List<com.jalrolix.imdb.common.Field> defaults = List.of(new Bin("n", 100L));
        get(client.alternativeWrite("t", "alt", version, ops, defaults));
        // The increment ran on the stored record: n 1 became 2.
        assertEquals(2L, get(client.select("t", "alt")).getLong("n"));
        assertError(ErrorCode.DOCUMENT_VERSION_EXISTED, client.alternativeWrite("t", "alt", version, ops, defaults));
        get(client.alternativeWrite("t", "alt-new", 0, ops, defaults));
        // For a key that does not exist and version 0, the defaults are stored instead of running
        // the operations, so n is 100 and not 101.
        assertEquals(100L, get(client.select("t", "alt-new")).getLong("n"));
    }

    @Test
    void batchKeepsKeyOrderWithNullForMissingKeys() throws Exception {
        get(client.insert("t", "b1", List.of(new Bin("v", 1))));
        get(client.insert("t", "b2", List.of(new Bin("v", 2))));
        // Results follow the order of the key list, with null in the slot of the key that has no
        // record.
        List<Record> records = get(client.batch("t", Arrays.asList("b2", "none", "b1"), null));
        assertEquals(3, records.size());
        assertEquals(2, records.get(0).getInt("v"));
        assertNull(records.get(1));
        assertEquals(1, records.get(2).getInt("v"));
    }

    @Test
    void addToAndRemoveFromAListOfLongs() throws Exception {
        get(client.insert("t", "ids", List.of(new Bin("ids", List.of(1L, 2L)))));
        get(client.addToList("t", "ids", "ids", List.of(3L, 4L)));
        get(client.removeInList("t", "ids", "ids", List.of(1L, 3L)));
        // [1,2] plus [3,4] is [1,2,3,4], and removing 1 and 3 leaves [2,4]. The raw bytes are
        // decoded as a long list because the values went in as longs.
        assertEquals(List.of(2L, 4L), IMDBEncodeDecoder.getInstance().decodeLongList(get(client.select("t", "ids")).getValueRaw("ids")));
        assertError(ErrorCode.FIELD_NOT_EXIST, client.removeInList("t", "ids", "absent", List.of(1L)));
    }

    @Test
    void badPathsAreRejectedBeforeSending() {
        // A path without the leading "$." fails with FIELDNAME_INVALID. Two operations on the same
        // path fail with FIELDNAME_DUPLICATED even though their operation types differ.
        assertError(ErrorCode.FIELDNAME_INVALID, client.write("t", "doc", List.of(op(VersatileOperationType.INCREMENT, "n", 1L))));
        assertError(ErrorCode.FIELDNAME_DUPLICATED, client.write("t", "doc", List.of(
                op(VersatileOperationType.INCREMENT, "$.n", 1L), op(VersatileOperationType.MULTIPLE, "$.n", 2L))));
    }
}
