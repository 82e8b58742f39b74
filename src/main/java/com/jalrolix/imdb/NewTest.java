/*
 * Runs one blocking select against a server and logs the record, after first exercising a small
 * pool of reusable Chronicle Bytes buffers. The pool is an ArrayDeque, so it keeps any number of
 * released buffers and is meant for use from one thread. doEcho keeps one echo request in flight,
 * sending the next request from either callback and logging each value or error.
 */
package com.jalrolix.imdb;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import io.trane.future.Responder;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import net.openhft.chronicle.bytes.Bytes;

import org.pmw.tinylog.Logger;

public class NewTest {
    // USING trane framework

    public static void doEcho(final JavaClient client) {
        client.echo(123L).respond(new Responder<Long>() {
            @Override
            public void onException(Throwable ex) {
                Logger.debug(ex);
                doEcho(client);
            }
            @Override
            public void onValue(Long value) {
                Logger.debug("Value {}", value);
                doEcho(client);
            }
        });
    }

    private static String TABLENAME = "ABC";
    private static String KEY = "123";

    static Field field2 = new Field("actor", IMDBEncodeDecoder.getInstance().encodeString("Chicken"));
    static List<Field> fieldList = new ArrayList<>(Arrays.asList(field2));

    private static Queue<Bytes> bytesQueue = new ArrayDeque<>();

    /**
     * Reuses a released buffer when one is queued, and otherwise allocates an elastic one; clear
     * resets it so a reused buffer starts empty.
     */
    private static Bytes acquireBuffer() {
        Bytes buffer = bytesQueue.poll();
        if (buffer == null) {
            buffer = Bytes.elasticByteBuffer();
        }
        buffer.clear();
        return buffer;
    }

    /**
     * ArrayDeque grows as needed, so offer returns true for any non-null buffer.
     */
    private static boolean releaseBuffer(Bytes buffer) {
        return bytesQueue.offer(buffer);
    }

    public static void main(String[] args) {
        // The pool starts empty, so both calls allocate, and the marker prints only if the same
        // buffer is handed out twice.
        Bytes s = acquireBuffer();
        Bytes s1 = acquireBuffer();
        if (s1 == s) {
            System.out.println("XXXXXXXXXXXXXXXXXXXX");
        }
        releaseBuffer(s);
        releaseBuffer(s1);
        ClientConfig config = new ClientConfig(1, 1, 1);
        JavaClient client = new JavaClient(Configuration.server("10.61.64.98:9876"), config);
        try {
            Record record = client.select(TABLENAME, KEY).get(Duration.ofMinutes(1));
            Logger.debug(record);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Sleeps 5,000,000 ms, about 83 minutes, to keep the process alive.
            Thread.sleep(5000000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
