/*
 * Covers single-record and table operations of JavaClient against one shared one-node StandIn. It
 * tests table lifecycle and the write rules of insert, update, replace and upsert with field lists
 * and JSON. It also tests whole and partial selects for each value type, field and record
 * deletion, index lifecycle, a value above the compression size, and input checks that fail the
 * returned future. table creates a fresh table per test, so tests do not collide on keys.
 */
package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.common.ValueType;
import com.jalrolix.imdb.protocol.Protocol;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordTest {
    /**
     * Encodes and decodes the boolean the tests store and read as raw bytes.
     */
    private static final IMDBEncodeDecoder CODER = IMDBEncodeDecoder.getInstance();
    private static StandIn standIn;
    private static JavaClient client;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn(1, 1);
        client = standIn.client;
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    private static String table(String name) throws Exception {
        get(client.createTable(name));
        return name;
    }

    @Test
    void createAndDropTable() throws Exception {
        String table = table("lifecycle");
        // Creating an existing table and dropping a dropped one both fail. A write to a dropped
        // table fails with TABLE_NOT_EXIST.
        assertError(ErrorCode.TABLE_EXIST, client.createTable(table));
        get(client.dropTable(table));
        assertError(ErrorCode.TABLE_NOT_EXIST, client.dropTable(table));
        assertError(ErrorCode.TABLE_NOT_EXIST, client.insert(table, "k", List.of(new Bin("a", 1))));
    }

    @Test
    void writeWithFieldListsAndJson() throws Exception {
        String table = table("writes");
        get(client.insert(table, "k", List.of(new Bin("name", "Ann"), new Bin("age", 30L))));
        // insert does not overwrite an existing key and update does not create a missing one; each
        // fails on the wrong key state.
        assertError(ErrorCode.KEY_EXIST, client.insert(table, "k", "{\"name\":\"Bob\"}"));
        assertError(ErrorCode.KEY_NOT_EXIST, client.update(table, "missing", List.of(new Bin("age", 1L))));

        get(client.update(table, "k", "{\"age\":31}"));
        Record record = get(client.select(table, "k"));
        assertEquals("Ann", record.getString("name"));
        assertEquals(31L, record.getLong("age"));
        // The JSON update merges age into the record, keeps name, and moves the version from 1 to
        // 2.
        assertEquals(2L, record.getVersion());

        get(client.replace(table, "k", List.of(new Bin("city", "Rome"))));
        record = get(client.select(table, "k"));
        // replace drops every field not in the new list, so name is gone and its raw value is
        // null.
        assertNull(record.getValueRaw("name"));
        assertEquals("Rome", record.getString("city"));

        get(client.upsert(table, "new", "{\"name\":\"Cid\"}"));
        get(client.upsert(table, "new", List.of(new Bin("age", 7L))));
        record = get(client.select(table, "new"));
        // The first upsert created the key and the second merged age into it, leaving name in
        // place.
        assertEquals("Cid", record.getString("name"));
        assertEquals(7L, record.getLong("age"));
        get(client.insert(table, "json", "{\"tags\":[\"a\",\"b\"]}"));
        get(client.replace(table, "json", "{\"tags\":[\"c\"]}"));
        // A JSON replace puts the new list in place of the old one instead of appending to it.
        assertEquals(List.of("c"), get(client.select(table, "json")).getList("tags"));
    }

    @Test
    void selectWholeRecordNamedFieldsAndEachValueType() throws Exception {
        String table = table("reads");
        get(client.insert(table, "k", Arrays.asList(new Bin("s", "text"), new Bin("i", 7), new Bin("l", 1L << 40),
                new Bin("b", CODER.encodeBoolean(true)), new Bin("d", 2.5), new Bin("list", List.of(1, 2, 3)),
                new Bin("map", Map.of("x", 1)))));

        Record whole = get(client.select(table, "k"));
        // Seven fields were written, and a select without a field list returns all seven.
        assertEquals(7, whole.getValue().size());
        assertEquals("text", whole.getString("s"));
        assertEquals(7, whole.getInt("i"));
        assertEquals(1L << 40, whole.getLong("l"));
        assertTrue(CODER.decodeBoolean(whole.getValueRaw("b")));
        assertEquals(2.5, whole.getDouble("d"));
        assertEquals(List.of(1, 2, 3), whole.getList("list"));
        assertEquals(Map.of("x", 1), whole.getMap("map"));

        Record named = get(client.select(table, "k", List.of("s", "i", "absent")));
        // Only fields that exist come back: the field named absent is dropped, giving 2.
        assertEquals(2, named.getValue().size());
        // A JSON selection uses only the keys; the 0 values do not change what is returned.
        Record fromJson = get(client.select(table, "k", "{\"d\":0,\"l\":0}"));
        assertEquals(2.5, fromJson.getDouble("d"));
        assertEquals(2, fromJson.getValue().size());

        assertError(ErrorCode.KEY_NOT_EXIST, client.select(table, "missing"));
    }

    @Test
    void deleteFieldsThenTheWholeRecord() throws Exception {
        String table = table("deletes");
        get(client.insert(table, "k", List.of(new Bin("a", 1), new Bin("b", 2), new Bin("c", 3), new Bin("d", 4))));
        get(client.delete(table, "k", List.of("a")));
        get(client.delete(table, "k", "{\"b\":null}"));
        get(client.delete(table, "k", "\"d\":null"));
        // After a is deleted by name, b by JSON and d by a string without braces, only c remains.
        Record record = get(client.select(table, "k"));
        assertEquals(1, record.getValue().size());
        assertEquals(3, record.getInt("c"));
        get(client.delete(table, "k", (List<String>) null));
        // A null field list deletes the whole record, so a select or a second delete of the key
        // fails with KEY_NOT_EXIST.
        assertError(ErrorCode.KEY_NOT_EXIST, client.select(table, "k"));
        assertError(ErrorCode.KEY_NOT_EXIST, client.delete(table, "k", (List<String>) null));
    }

    @Test
    void createAndDropIndex() throws Exception {
        String table = table("indexes");
        get(client.createIndex(table, "age", ValueType.NUMERIC));
        assertError(ErrorCode.SEC_INDEX_EXIST, client.createIndex(table, "age", ValueType.NUMERIC));
        get(client.dropIndex(table, "age"));
        assertError(ErrorCode.SEC_INDEX_NOT_EXIST, client.dropIndex(table, "age"));
    }

    @Test
    void valueAboveTheCompressionSizeGoesBothWaysWhole() throws Exception {
        String table = table("large");
        // Four times Protocol.MAX_SIZE_TO_COMPRESS keeps the value above the compression size both
        // ways, and i % 7 fills it with a repeating pattern. The bytes must come back whole and
        // unchanged.
        byte[] value = new byte[Protocol.MAX_SIZE_TO_COMPRESS * 4];
        for (int i = 0; i < value.length; i++)
            value[i] = (byte) (i % 7);
        get(client.insert(table, "k", List.of(new Field("blob", value))));
        assertArrayEquals(value, get(client.select(table, "k")).getValueRaw("blob"));
    }

    @Test
    void inputRejectedBeforeSendingFailsTheFuture() {
        // Table "t" was never created in this class, so these codes come from the input checks:
        // empty table name, null field list, empty key and JSON that does not parse. Each fails
        // the returned future.
        assertError(ErrorCode.TABLENAME_LENGTH_INVALID, client.createTable(""));
        assertError(ErrorCode.FIELDNAME_LENGTH_INVALID, client.insert("t", "k", (List<Field>) null));
        assertError(ErrorCode.KEY_LENGTH_INVALID, client.select("t", "", List.of("a")));
        assertError(ErrorCode.WHOLE_JSON_INVALID, client.update("t", "k", "{broken"));
    }
}
