package com.jalrolix.imdb;

import static com.jalrolix.imdb.StandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrolix.imdb.common.Bin;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.util.EncodeDecoderType;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with reactor.thread, throttler.block, native, encoder=json and
 * exit.on.close set.
 */
@Tag("settings")
class SettingsTest {

    @Test
    void echoAndRoundTripWithOtherCodePaths() throws Exception {
        // Guards against running in a JVM without every setting, since the other code paths would
        // then go untested.
        assertTrue(Configuration.REACTOR_THREAD && Configuration.THROTTLER_BLOCK && Configuration.NATIVE
                && Configuration.EXIT_ON_CLOSE && Configuration.ENCODER == EncodeDecoderType.JSONSTRING);
        // Not in try-with-resources, because the test closes it midway to watch the reactor thread
        // stop.
        StandIn standIn = new StandIn(1, 1);
        JavaClient client = standIn.client;
        assertEquals(9L, get(client.echo(9L)));
        get(client.createTable("t"));
        get(client.insert("t", "k", List.of(new Bin("name", "Ann"), new Bin("tags", List.of("a", "b")))));
        Record record = get(client.select("t", "k"));
        assertEquals("Ann", record.getString("name"));
        // Under the JSON string encoder the raw bytes of a string value hold it with its quotes.
        assertEquals("\"Ann\"", new String(record.getValueRaw("name")));
        assertEquals(List.of("a", "b"), record.getList("tags"));

        // The thread is taken before close so that it can still be joined afterwards.
        Thread reactor = client.reactors.getReactor(0).getThread();
        assertTrue(reactor.isAlive());
        standIn.close();
        // Waits up to 5 s; the check after it shows that closing stopped the reactor thread within
        // that time.
        reactor.join(5000);
        assertFalse(reactor.isAlive());
    }
}
