package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.transaction.OperationType;
import com.jalrolix.imdb.transaction.WriteOperation;

import io.trane.future.Future;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.openhft.chronicle.bytes.Bytes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TransactionTest {

    /**
     * Creates the table through the StandIn client, but writes the seed records through a separate
     * CoordinatorClient, which is closed before the StandIn is handed back.
     */
    private static StandIn accounts(int nodes, int replication) throws Exception {
        StandIn standIn = new StandIn(nodes, replication);
        get(standIn.client.createTable("accounts"));
        // Replicated writes, so that every replica holds the records.
        CoordinatorClient coordinator = new CoordinatorClient(new ClientConfig(), StandIn.seed(standIn.server));
        // Waits for the same node count the StandIn constructor waited for; the result is ignored,
        // as it is there.
        StandIn.await(() -> coordinator.reactors.getClusters().stream().allMatch(c -> c.getAllNodes().size() == nodes));
        get(coordinator.insert("accounts", "old", List.of(new Bin("balance", 10L), new Bin("owner", "Ann"))));
        get(coordinator.insert("accounts", "gone", List.of(new Bin("balance", 1L))));
        coordinator.close();
        return standIn;
    }

    @ParameterizedTest
    @CsvSource({"1,1", "3,3"})
    void writesReadsAndCommits(int nodes, int replication) throws Exception {
        try (StandIn standIn = accounts(nodes, replication)) {
            Transaction txn = standIn.client.beginTransaction();
            // A read of a key that has not been written in the transaction is allowed, and with a
            // field list it returns the named field.
            assertEquals("Ann", get(txn.select("accounts", "old", List.of("owner"))).getString("owner"));
            // None of the write results are kept; the writes take effect only on commit, as the
            // selects after it show.
            txn.insert("accounts", "new", List.of(new Bin("balance", 5L)));
            txn.update("accounts", "old", List.of(new Bin("balance", 20L)));
            // This upsert takes a JSON string, and its balance is read back below as the long 7.
            txn.upsert("accounts", "fresh", "{\"balance\":7}");
            txn.delete("accounts", "gone");
            // A row written in the transaction is not read back in it.
            assertError(ErrorCode.OPERATION_ORDER_INVALID, txn.select("accounts", "new", List.of("balance")));
            get(txn.commit());

            JavaClient client = standIn.client;
            // After the commit all four writes are visible: new, updated, upserted and deleted.
            assertEquals(5L, get(client.select("accounts", "new")).getLong("balance"));
            Record old = get(client.select("accounts", "old"));
            assertEquals(20L, old.getLong("balance"));
            assertEquals("Ann", old.getString("owner"));
            assertEquals(7L, get(client.select("accounts", "fresh")).getLong("balance"));
            assertError(ErrorCode.KEY_NOT_EXIST, client.select("accounts", "gone"));
        }
    }

    @Test
    void mapAndRescueOnATransactionReadGiveTheirOwnResults() throws Exception {
        try (StandIn standIn = accounts(1, 1)) {
            Transaction txn = standIn.client.beginTransaction();
            // map and rescue give futures derived from transaction reads, and commit must settle
            // them too.
            Future<Long> balance = txn.select("accounts", "old").map(record -> record.getLong("balance"));
            // A select of "missing" fails, and rescue turns that failure into a null value.
            Future<Record> rescued = txn.select("accounts", "missing").rescue(ex -> Future.value(null));
            get(txn.commit());
            // isDefined straight after commit shows that the mapped future was complete by the
            // time the commit's future was.
            assertTrue(balance.isDefined());
            assertEquals(10L, get(balance));
            assertNull(get(rescued));
        }
    }

    @ParameterizedTest
    @CsvSource({"1,1", "3,3"})
    void writesOfOneKeyAreMergedBeforePrepare(int nodes, int replication) throws Exception {
        try (StandIn standIn = accounts(nodes, replication)) {
            Transaction txn = standIn.client.beginTransaction();
            // For "old", the update to 20 followed by a delete of owner leaves only balance 20.
            // For "gone", a whole-record delete followed by an upsert of owner Bo leaves only
            // owner, as the checks below show.
            txn.update("accounts", "old", List.of(new Bin("balance", 20L)));
            txn.delete("accounts", "old", List.of("owner"));
            txn.delete("accounts", "gone");
            txn.upsert("accounts", "gone", List.of(new Bin("owner", "Bo")));
            get(txn.commit());

            Record old = get(standIn.client.select("accounts", "old"));
            // Compares field names in order, so any field left over from before the transaction
            // would fail the check.
            assertEquals(List.of("balance"), old.getValue().stream().map(Field::getFieldName).toList());
            assertEquals(20L, old.getLong("balance"));
            Record gone = get(standIn.client.select("accounts", "gone"));
            assertEquals(List.of("owner"), gone.getValue().stream().map(Field::getFieldName).toList());
            assertEquals("Bo", gone.getString("owner"));
        }
    }

    @Test
    void abortSendsNothingAndASecondCommitIsRefused() throws Exception {
        try (StandIn standIn = accounts(1, 1)) {
            Transaction aborted = standIn.client.beginTransaction();
            aborted.update("accounts", "old", List.of(new Bin("balance", 99L)));
            aborted.insert("accounts", "never", List.of(new Bin("balance", 1L)));
            get(aborted.abort());
            // The aborted update and insert left no trace: the balance is still the seeded 10 and
            // "never" does not exist.
            assertEquals(10L, get(standIn.client.select("accounts", "old")).getLong("balance"));
            assertError(ErrorCode.KEY_NOT_EXIST, standIn.client.select("accounts", "never"));

            Transaction committed = standIn.client.beginTransaction();
            committed.update("accounts", "old", List.of(new Bin("balance", 11L)));
            get(committed.commit());
            // Once committed, both a second commit and an abort are refused with
            // TRANSACTION_STATE_INVALID.
            assertError(ErrorCode.TRANSACTION_STATE_INVALID, committed.commit());
            assertError(ErrorCode.TRANSACTION_STATE_INVALID, committed.abort());
        }
    }

    @Test
    void readOnlyTransactionCommits() throws Exception {
        try (StandIn standIn = accounts(3, 3)) {
            Transaction txn = standIn.client.beginTransaction();
            assertEquals(10L, get(txn.select("accounts", "old")).getLong("balance"));
            // A transaction with only reads commits, and its future yields null.
            assertNull(get(txn.commit()));
        }
    }

    @ParameterizedTest
    @CsvSource({"1,1", "3,3"})
    void secondWriterOfAKeyConflicts(int nodes, int replication) throws Exception {
        try (StandIn standIn = accounts(nodes, replication)) {
            // Both transactions read the same key before writing it, so each has read the balance
            // of 10.
            Transaction first = standIn.client.beginTransaction();
            Transaction second = standIn.client.beginTransaction();
            assertEquals(10L, get(first.select("accounts", "old", List.of("balance"))).getLong("balance"));
            assertEquals(10L, get(second.select("accounts", "old", List.of("balance"))).getLong("balance"));
            first.update("accounts", "old", List.of(new Bin("balance", 11L)));
            second.update("accounts", "old", List.of(new Bin("balance", 12L)));
            second.insert("accounts", "second", List.of(new Bin("balance", 1L)));

            get(first.commit());
            // The first commit wins; the second fails as a whole, so its extra insert of "second"
            // is not stored either, as the next two checks show.
            assertError(ErrorCode.TRANSACTION_CONFLICTED, second.commit());
            assertEquals(11L, get(standIn.client.select("accounts", "old")).getLong("balance"));
            assertError(ErrorCode.KEY_NOT_EXIST, standIn.client.select("accounts", "second"));
        }
    }

    @Test
    void aFailedPrepareOnANodeThatOnlyServedReadsFailsTheCommit() throws Exception {
        // Three nodes with replication 1, so each key is held by one node.
        try (StandIn standIn = accounts(3, 1)) {
            Cluster cluster = standIn.client.reactors.getCluster(0);
            Node readNode = cluster.getNode("old");
            // Picks the first of w0 to w99 that maps to a node other than the one holding "old";
            // orElseThrow fails the test if all hundred share that node.
            String written = IntStream.range(0, 100).mapToObj(i -> "w" + i)
                    .filter(key -> cluster.getNode(key) != readNode).findFirst().orElseThrow();
            int readIndex = IntStream.range(0, 3)
                    .filter(i -> standIn.server.port(i) == readNode.getHost().getAddress().getPort()).findFirst().orElseThrow();
            // Makes the read node answer the transaction's prepare with TRANSACTION_CONFLICTED.
            standIn.server.failNext(readIndex, MethodID.TRANSACTION_PREPARE, ErrorCode.TRANSACTION_CONFLICTED, 1);

            Transaction txn = standIn.client.beginTransaction();
            assertEquals(10L, get(txn.select("accounts", "old")).getLong("balance"));
            txn.insert("accounts", written, List.of(new Bin("balance", 1L)));
            // The commit fails even though the only write goes to another node, and the inserted
            // key is not stored.
            assertError(ErrorCode.TRANSACTION_CONFLICTED, txn.commit());
            assertError(ErrorCode.KEY_NOT_EXIST, standIn.client.select("accounts", written));
        }
    }

    @Test
    void aNullFieldIsNeitherCountedNorWritten() {
        WriteOperation withNull = new WriteOperation(1, OperationType.UPDATE, "t", "k", null);
        // The list holds a null entry ahead of the same field the plain operation carries.
        withNull.setFields(Arrays.asList(null, new Bin("a", 1L)));
        WriteOperation plain = new WriteOperation(1, OperationType.UPDATE, "t", "k", List.of(new Bin("a", 1L)));
        // Equal string forms of the bytes show that the null entry changes neither the written
        // field count nor the written bytes.
        assertEquals(Arrays.toString(written(plain)), Arrays.toString(written(withNull)));
    }

    private static byte[] written(WriteOperation op) {
        // An elastic on-heap buffer grows as write needs it, so no size is fixed in advance.
        Bytes<?> out = Bytes.allocateElasticOnHeap();
        op.write(out);
        return out.toByteArray();
    }

    @Test
    void mainTestTransactionsPrintTheFieldsLeftAfterTheDelete() throws Exception {
        try (StandIn standIn = new StandIn(1, 1)) {
            MainTest.client = standIn.client;
            PrintStream console = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Autoflush is on, so everything printed reaches the byte stream before it is read.
            System.setOut(new PrintStream(printed, true));
            try {
                new MainTest().txn_Ins_Se_Se_651_2();
            } finally {
                // Restored in finally, so a failure in MainTest does not leave System.out captured
                // for later tests.
                System.setOut(console);
            }
            // The expected text holds the field value with its JSON quotes inside the printed
            // quotes, so the output carries the raw encoded value.
            assertEquals("FieldName: \"Goodbye\", FieldValue: \"\"fieldValue3\"\"", printed.toString().trim());
        }
    }
}
