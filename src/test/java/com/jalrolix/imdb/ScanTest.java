/*
 * Tests secondary-index scans on one and three nodes over the thirty records that people builds.
 * Paged scans must hand each match to a callback exactly once, or gather the matches into a queue.
 * Stream scans must bring large records from every node. After index, range and timeout errors the
 * client must keep working. AGES_10_TO_24 is the shared filter and MATCHING the keys it should
 * find.
 */
package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.assertError;
import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.RecordSet;
import com.jalrolix.imdb.common.ValueType;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.secondaryindex.ResultSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ScanTest {
    private static final Filter AGES_10_TO_24 = Filter.range("people", "age", 10, 24);
    /**
     * rangeClosed gives k10 to k24, fifteen keys, matching the inclusive age range of the filter.
     */
    private static final Set<String> MATCHING = IntStream.rangeClosed(10, 24).mapToObj(i -> "k" + i).collect(Collectors.toSet());

    /**
     * Thirty records aged 0 to 29, each with a text field of the given size.
     */
    private static StandIn people(int nodes, int textSize) throws Exception {
        StandIn standIn = new StandIn(nodes, 1);
        get(standIn.client.createTable("people"));
        get(standIn.client.createIndex("people", "age", ValueType.NUMERIC));
        for (int i = 0; i < 30; i++)
            get(standIn.client.insert("people", "k" + i, List.of(new Bin("age", (long) i), new Bin("text", "x".repeat(textSize)))));
        return standIn;
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void pagedScanHandsEveryMatchOnceOverSeveralPages(int nodes) throws Exception {
        try (StandIn standIn = people(nodes, 10)) {
            Map<String, Integer> seen = new ConcurrentHashMap<>();
            get(standIn.client.scan(AGES_10_TO_24, List.of("age"), (key, record) -> seen.merge(key, 1, Integer::sum), false, 4));
            assertEquals(MATCHING, seen.keySet());
            assertEquals(Set.of(1), Set.copyOf(seen.values()));

            // With true and no callback the matches gather in the result's record queue instead.
            ResultSet<KeyRecord> accumulated = get(standIn.client.scan(AGES_10_TO_24, List.of("age"), null, true, 4));
            assertEquals(MATCHING, accumulated.getRecordQueue().stream().map(KeyRecord::getKey).collect(Collectors.toSet()));
            assertEquals(MATCHING.size(), accumulated.size());
            // Key kN must carry age N, so k17 must hold 17.
            accumulated.getRecordQueue().forEach(keyRecord ->
                    assertEquals(Long.parseLong(keyRecord.getKey().substring(1)), keyRecord.getRecord().getLong("age")));

            // Adds keys minus1 to minus30 with ages -1 to -30 to test negative bounds. The range
            // -24 to -17 must select minus17 through minus24, eight keys.
            for (int i = 1; i <= 30; i++)
                get(standIn.client.insert("people", "minus" + i, List.of(new Bin("age", (long) -i))));
            ResultSet<KeyRecord> negative = get(standIn.client.scan(Filter.range("people", "age", -24, -17), null, null, true, 4));
            assertEquals(IntStream.rangeClosed(17, 24).mapToObj(i -> "minus" + i).collect(Collectors.toSet()),
                    negative.getRecordQueue().stream().map(KeyRecord::getKey).collect(Collectors.toSet()));
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void streamScanBringsEveryMatchFromEveryNodeInChunks(int nodes) throws Exception {
        // A 2000-character text field makes each record large, so the stream carries sizable
        // replies.
        try (StandIn standIn = people(nodes, 2000)) {
            Map<String, Integer> seen = new ConcurrentHashMap<>();
            RecordSet records = get(standIn.client.streamScan(AGES_10_TO_24, null, (key, record) -> seen.merge(key, 1, Integer::sum)));
            assertEquals(MATCHING, records.getListRecords().stream().map(KeyRecord::getKey).collect(Collectors.toSet()));
            assertEquals(MATCHING.size(), records.getListRecords().size());
            records.getListRecords().forEach(keyRecord -> assertEquals(2000, keyRecord.getRecord().getString("text").length()));
            // Waits until the callback has seen every key before comparing the key sets.
            StandIn.await(() -> seen.size() == MATCHING.size());
            assertEquals(MATCHING, seen.keySet());
            // The scan completes only after every node has answered.
            for (int round = 0; round < 200; round++)
                assertEquals(MATCHING.size(), get(standIn.client.streamScan(AGES_10_TO_24, null, (key, record) -> { })).getListRecords().size());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void scanErrorsLeaveTheClientWorking(int nodes) throws Exception {
        try (StandIn standIn = people(nodes, 1)) {
            // text has no index, so the scan fails with SEC_INDEX_NOT_EXIST. The repeated stream
            // scans must each fail the same way.
            Filter noIndex = Filter.range("people", "text", 0, 1);
            assertError(ErrorCode.SEC_INDEX_NOT_EXIST, standIn.client.scan(noIndex, null, null, true, 10));
            for (int round = 0; round < 3; round++)
                assertError(ErrorCode.SEC_INDEX_NOT_EXIST, standIn.client.streamScan(noIndex, null, (key, record) -> { }));
            // A range whose lower bound 5 is above its upper bound 1 fails as SEC_RANGE_INVALID.
            assertError(ErrorCode.SEC_RANGE_INVALID, standIn.client.scan(Filter.range("people", "age", 5, 1), null, null, true, 10));
            // Timed-out pages within the policy's limit are skipped and the scan goes on.
            standIn.server.failNext(0, MethodID.SCAN, ErrorCode.TIMEOUT_ERROR, 6);
            // Node 0 times out its next 6 scan pages, and the scan must still return all 15
            // matches.
            assertEquals(MATCHING.size(), get(standIn.client.scan(AGES_10_TO_24, null, null, true, 4)).size());

            // Stream scans, paged scans and selects of all thirty keys must still work after the
            // errors above.
            assertEquals(MATCHING.size(), get(standIn.client.streamScan(AGES_10_TO_24, null, (key, record) -> { })).getListRecords().size());
            assertEquals(MATCHING.size(), get(standIn.client.scan(AGES_10_TO_24, null, null, true, 4)).size());
            for (int i = 0; i < 30; i++)
                assertEquals(i, get(standIn.client.select("people", "k" + i)).getLong("age"));
        }
    }
}
