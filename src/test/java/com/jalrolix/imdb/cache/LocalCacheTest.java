/*
 * Drives LocalCache directly with WriteOperations on table "t", with no server involved. op and
 * delete build operations with ids taken from a counter. verifyWriteOps is run on the cache's own
 * pending list, after which getWriteOpList holds one merged write per key. Tests check how writes
 * fold, which combinations verifyWriteOps refuses and with which ErrorCode, that reading a written
 * key is refused, and how selectFromCache shows writes and deletes on nested paths.
 */
package com.jalrolix.imdb.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.transaction.OperationType;
import com.jalrolix.imdb.transaction.WriteOperation;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LocalCacheTest {
    /**
     * JUnit makes a new instance for each test, so ids restart in each test; the pre-increment
     * makes the first id 1.
     */
    private int opId;

    private WriteOperation op(OperationType type, String key, Field... fields) {
        // Copies the fields into an ArrayList, so the cache gets a mutable list rather than the
        // unmodifiable one List.of returns.
        return new WriteOperation(++opId, type, "t", key, new ArrayList<>(List.of(fields)));
    }

    private WriteOperation delete(String key, String... names) {
        // Without names the field list is null, which makes a whole-record delete; with names it
        // deletes just those fields.
        return WriteOperation.createDeleteOperation(++opId, "t", key, names.length == 0 ? null : List.of(names));
    }

    private static ErrorCode verifyError(LocalCache cache) {
        // Fails the test unless verifyWriteOps throws a ClientException, and returns that
        // exception's code.
        return assertThrows(ClientException.class, () -> cache.verifyWriteOps(cache.getWriteOpList())).getErrorCode();
    }

    private static List<String> names(WriteOperation op) {
        return op.getFields().stream().map(Field::getFieldName).collect(Collectors.toList());
    }

    @Test
    void writesFoldIntoOnePendingWritePerKey() {
        LocalCache cache = new LocalCache();
        // Key a: a whole delete then an insert ends as one REPLACE. Key b: insert x then update y
        // stays INSERT with x and y. Key c: an update of p.q followed by one of p keeps only p,
        // since p covers p.q.
        cache.delete(delete("a"));
        cache.insert(op(OperationType.INSERT, "a", new Bin("x", 1)));
        cache.insert(op(OperationType.INSERT, "b", new Bin("x", 1)));
        cache.update(op(OperationType.UPDATE, "b", new Bin("y", 2)));
        cache.update(op(OperationType.UPDATE, "c", new Bin("p.q", 1)));
        cache.update(op(OperationType.UPDATE, "c", new Bin("p", 2)));
        // Verification must pass before the merged list is read below.
        cache.verifyWriteOps(cache.getWriteOpList());

        List<WriteOperation> ops = cache.getWriteOpList();
        // Three keys give three operations, whatever the number of writes on each.
        assertEquals(3, ops.size());
        WriteOperation a = ops.stream().filter(op -> op.getKey().equals("a")).findAny().orElseThrow();
        assertEquals(OperationType.REPLACE, a.getOperationType());
        WriteOperation b = ops.stream().filter(op -> op.getKey().equals("b")).findAny().orElseThrow();
        assertEquals(OperationType.INSERT, b.getOperationType());
        assertEquals(List.of("x", "y"), names(b));
        WriteOperation c = ops.stream().filter(op -> op.getKey().equals("c")).findAny().orElseThrow();
        assertEquals(List.of("p"), names(c));
    }

    @Test
    void conflictingWritesAndReadsAfterWritesAreRefused() {
        LocalCache insertOverUpdate = new LocalCache();
        insertOverUpdate.update(op(OperationType.UPDATE, "a", new Bin("x", 1)));
        // An insert after an update of the same key is a conflict on the key.
        insertOverUpdate.insert(op(OperationType.INSERT, "a", new Bin("x", 2)));
        assertEquals(ErrorCode.CONFLICT_OPERATION_ON_KEY, verifyError(insertOverUpdate));

        LocalCache insertOverFieldDelete = new LocalCache();
        insertOverFieldDelete.delete(delete("a", "x"));
        // An insert after a field delete on the same key is also refused, with the same key-level
        // code.
        insertOverFieldDelete.insert(op(OperationType.INSERT, "a", new Bin("x", 2)));
        assertEquals(ErrorCode.CONFLICT_OPERATION_ON_KEY, verifyError(insertOverFieldDelete));

        LocalCache updateUnderDeletedPath = new LocalCache();
        updateUnderDeletedPath.delete(delete("a", "p"));
        // Updating p.q after p was deleted is refused at field level rather than key level.
        updateUnderDeletedPath.update(op(OperationType.UPDATE, "a", new Bin("p.q", 1)));
        assertEquals(ErrorCode.CONFLICT_OPERATION_ON_FIELD, verifyError(updateUnderDeletedPath));

        LocalCache readAfterWrite = new LocalCache();
        readAfterWrite.update(op(OperationType.UPDATE, "a", new Bin("x", 1)));
        // The select throws at once; it needs no call to verifyWriteOps.
        assertEquals(ErrorCode.OPERATION_ORDER_INVALID, assertThrows(ClientException.class,
                () -> readAfterWrite.select("t", "a", List.of("x"))).getErrorCode());
    }

    /**
     * Decodes each selected value as a long, with a null or empty value mapped to null, so the
     * result lines up position by position with the names.
     */
    private static List<Long> cachedLongs(LocalCache cache, String key, String... names) {
        IMDBEncodeDecoder coder = IMDBEncodeDecoder.getInstance();
        return cache.selectFromCache("t", key, List.of(names)).stream()
                .map(field -> field.getFieldValue() == null || field.getFieldValue().length == 0 ? null : coder.decodeLong(field.getFieldValue()))
                .collect(Collectors.toList());
    }

    @Test
    void nestedWritesChangeOnlyTheCellsUnderTheirPath() {
        IMDBEncodeDecoder coder = IMDBEncodeDecoder.getInstance();
        LocalCache cache = new LocalCache();
        // p.q, p.r and p.s are written first, then p is replaced by {"t":4}. The old leaves
        // vanish, so the result is null, null, null, then 4 for p.t.
        cache.update(op(OperationType.UPDATE, "a", new Bin("p.q", 1), new Bin("p.r", 2), new Bin("p.s", 3)));
        cache.update(op(OperationType.UPDATE, "a", new Field("p", coder.encodeJsonString("{\"t\":4}"))));
        assertEquals(Arrays.asList(null, null, null, 4L), cachedLongs(cache, "a", "p.q", "p.r", "p.s", "p.t"));

        // p is {"q":1,"r":2} and x is {"y":1}, next to top-level q=5 and y=6. Deleting p.q and x.y
        // leaves q 5, y 6 and p.r 2, while p.q and x.y read null, so top-level fields with the
        // same last name are untouched.
        cache.update(op(OperationType.UPDATE, "b", new Field("p", coder.encodeJsonString("{\"q\":1,\"r\":2}")),
                new Bin("q", 5), new Field("x", coder.encodeJsonString("{\"y\":1}")), new Bin("y", 6)));
        cache.delete(delete("b", "p.q", "x.y"));
        assertEquals(Arrays.asList(5L, 6L, 2L, null, null), cachedLongs(cache, "b", "q", "y", "p.r", "p.q", "x.y"));
    }
}
