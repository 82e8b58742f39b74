/*
 * Drives load and functional checks against an IMDB server through JavaClient. main starts a
 * reporter thread that resets the success and error counters every second and prints the shared
 * latency figures. It then launches 128 echo loops, each issuing its next request from the
 * completion callback of the previous one, so 128 requests stay in flight. The static fixtures
 * hold encoded Field lists and field names used by the update, insert and transaction helpers. The
 * static client is set only in main, so createTable, dropTable and the transaction scenario depend
 * on main having run first.
 */
package com.jalrolix.imdb;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;
import com.jalrolix.imdb.util.LatencyManager;
import com.jalrolix.imdb.util.LatencyManagerYcsb;

import io.trane.future.Future;
import io.trane.future.Responder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.pmw.tinylog.Logger;

public class MainTest {

    /**
     * Successful responses in the current one-second window; the reporter thread in main sets it
     * back to zero each second.
     */
    static AtomicInteger counter = new AtomicInteger();
    /**
     * Failed responses in the same one-second window, reset together with counter.
     */
    static AtomicInteger errorCounter = new AtomicInteger();
    /**
     * Shared by the echo and update loops; each completion adds its nanosecond latency here, and
     * the reporter prints the summary every second.
     */
    static LatencyManager latency = new LatencyManagerYcsb("Echo",5);

    static String tableName = "Something2";
    static Field field2 = new Field("actor", IMDBEncodeDecoder.getInstance().encodeString("Chicken"));
    static List<Field> fieldList = new ArrayList<>(Arrays.asList(field2));
    /**
     * Timeout in milliseconds; TIMEOUT_DURATION turns the 2000 into a two-second Duration.
     */
    static int TIME_OUT = 2000;

    static Duration TIMEOUT_DURATION = Duration.ofMillis(TIME_OUT);
    static String TABLE = "tien";
    static String TABLE2 = "tien2";

    static String TABLE_NOT_EXIST = "tien16";

    static String KEY = "tienvn4";
    static String KEY2 = "tienvn8";
    static String KEY_NOT_EXIST = "tienvn16";

    /**
     * main replaces this value before building the client, so the client does not use this initial
     * config.
     */
    static ClientConfig config = new ClientConfig(1, 256);
    /**
     * Assigned only in main; the instance helpers below dereference it and throw a
     * NullPointerException if they run before that assignment.
     */
    static JavaClient client;

    static List<Field> singleField = new ArrayList<Field>();
    static List<Field> singleFieldNotExist;
    static List<Field> multiField;

    static List<Field> singleFieldUpdate;

    static List<Field> multiFieldUpdate;
    
    static List<String> singleFieldName;
    static List<String> singleFieldNameNotExist;
    static List<String> singleFieldNameNotExist2;
    static List<String> multiFieldName;
    public static Random ran;
    
    static {
        
        // In these fixtures the Update lists keep the same field names with new values (69 becomes
        // 96, true becomes false, 6.9 becomes 9.6), while the NotExist lists use names that appear
        // in none of the other lists.
        singleField.add(new Field("ahihi", IMDBEncodeDecoder.getInstance().encodeString("do ngoc")));
        singleFieldUpdate = new ArrayList<>();
        singleFieldUpdate.add(new Field("ahihi", IMDBEncodeDecoder.getInstance().encodeString("do thong minh")));
        singleFieldNotExist = new ArrayList<>();
        singleFieldNotExist.add(new Field("ehehe", IMDBEncodeDecoder.getInstance().encodeString("do ngoc")));
        singleFieldName = new ArrayList<String>();
        singleFieldName.add("ahihi");
        singleFieldNameNotExist = new ArrayList<String>();
        singleFieldNameNotExist.add("ehehe");
        singleFieldNameNotExist2 = new ArrayList<String>();
        singleFieldNameNotExist2.add("asasdeiueir");
        
                
        multiField = new ArrayList<>();
        String jsonString = "{\n"
                + "  \"name\": \"Pham Thu Ha\",\n"
                + "  \"age\": 26,\n"
                + "  \"contact\":\n"
                + "    {\n"
                + "      \"email\":\"user01@mail.example\",\n"
                + "      \"phone\":\"0100000000\"\n"
                + "    },\n"
                + "  \"point\":[9, 25, 40],\n"
                + "  \"pointdetail\" : [\n"
                + "    {\n"
                + "      \"math\": 9,\n"
                + "      \"eng\" : 10\n"
                + "    },\n"
                + "    {\n"
                + "      \"math\":20,\n"
                + "      \"eng\":30\n"
                + "    },\n"
                + "    {\n"
                + "      \"math\":40,\n"
                + "      \"eng\":40\n"
                + "    }\n"
                + "  ]\n"
                + "}";

        // Uses one encoder method per field, so string, int, boolean and double values are all
        // sent.
        multiField.add(new Field("ahihi2", IMDBEncodeDecoder.getInstance().encodeString("do ngoc")));
        multiField.add(new Field("ahihi3", IMDBEncodeDecoder.getInstance().encodeInt(69)));
        multiField.add(new Field("ahihi4", IMDBEncodeDecoder.getInstance().encodeBoolean(true)));
        multiField.add(new Field("ahihi5", IMDBEncodeDecoder.getInstance().encodeDouble(6.9)));

        multiFieldUpdate = new ArrayList<>();
        multiFieldUpdate.add(new Field("ahihi2", IMDBEncodeDecoder.getInstance().encodeString("do thong minh")));
        multiFieldUpdate.add(new Field("ahihi3", IMDBEncodeDecoder.getInstance().encodeInt(96)));
        multiFieldUpdate.add(new Field("ahihi4", IMDBEncodeDecoder.getInstance().encodeBoolean(false)));
        multiFieldUpdate.add(new Field("ahihi5", IMDBEncodeDecoder.getInstance().encodeDouble(9.6)));

        multiFieldName = new ArrayList<String>();
        multiFieldName.add("ahihi2");
        multiFieldName.add("ahihi3");
        multiFieldName.add("ahihi4");
        multiFieldName.add("ahihi5");
        ran = new Random();
    }

    /**
     * Keeps one echo request in flight without end. The start time is taken before sending, and
     * both callbacks issue the next echo at once, so a failure never stops the loop. On success
     * the counter is incremented and latency is recorded after the next request has started. On
     * failure the error code is logged for a ClientException, or the exception otherwise, and
     * errorCounter is incremented.
     */
    public static void doEcho(final IMDBClient client) {
        long start = System.nanoTime();
        client.echo(System.nanoTime()).respond(new Responder<Long>() {
            @Override
            public void onException(Throwable ex) {
                if (ex instanceof ClientException) {
                    Logger.debug(((ClientException) ex).getErrorCode());
                } else {
                    Logger.debug(ex);
                }
                errorCounter.getAndIncrement();
                doEcho(client);
            }
            @Override
            public void onValue(Long value) {
                counter.getAndIncrement();
                doEcho(client);
                latency.add(System.nanoTime() - start);
            }
        });
    }

    public static void doUpdate(final IMDBClient client, final String tableName, final int max_keys, final List<Field> fields) {
        // Picks a key from "s0" to "s" plus max_keys-1; with max_keys 1000 the keys range over
        // s0..s999. max_keys must be positive, or nextInt throws IllegalArgumentException.
        String key = "s" + ran.nextInt(max_keys);
        Long start = System.nanoTime();
        // Latency is recorded for both outcomes and neither counter changes, so update loops show
        // up only in the latency report. Either outcome starts the next update.
        client.update(tableName, key, fields).respond(new Responder<Void>() {
            @Override
            public void onException(Throwable ex) {
                latency.add(System.nanoTime() - start);
                doUpdate(client, tableName, max_keys, fields);
            }
            @Override
            public void onValue(Void obj) {
                latency.add(System.nanoTime() - start);
                doUpdate(client, tableName, max_keys, fields);
            }
        });
    }

    /**
     * Works like doEcho but selects random "s" keys: successes and failures are counted, and each
     * completion issues the next select. Select latencies do not reach the shared latency report.
     */
    public static void doSelect(final IMDBClient client, final String tableName, final int max_keys) {
        Long start = System.nanoTime();
        String key = "s" + ran.nextInt(max_keys);
        client.select(tableName, key).respond(new Responder<Record>() {
            @Override
            public void onException(Throwable ex) {
                if (ex instanceof ClientException) {
                    Logger.debug(((ClientException) ex).getErrorCode());
                } else {
                    Logger.debug(ex);
                }
                errorCounter.getAndIncrement();
                doSelect(client, tableName, max_keys);
            }
            @Override
            public void onValue(Record obj) {
                counter.getAndIncrement();
                long latency = (System.nanoTime() - start) / 1000l;
                doSelect(client, tableName, max_keys);
            }
        });
    }

    private void createTable(String tablename) {
        // Drops any leftover table first and ignores the failure when none exists, so creation
        // starts fresh; each call blocks for up to one minute.
        try {
            client.dropTable(tablename).get(Duration.ofMinutes(1));
        } catch (Exception ex) {
        }
        try {
            client.createTable(tablename).get(Duration.ofMinutes(1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dropTable(String tablename) {
        // Failures are swallowed, so cleanup can be repeated safely, including after the table is
        // already gone.
        try {
            client.dropTable(tablename).get(Duration.ofMinutes(1));
        } catch (Exception ex) {
        }
    }

    // Name of the calling method
    public static String getMethod() {
        // Frame 0 is getStackTrace and frame 1 is getMethod itself, so frame 2 is the method that
        // called getMethod.
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    public void txn_Ins_Se_Se_651_2() {

        // The table is named after this method, which gives each scenario its own table.
        String tableName = getMethod();
        String key = "key";
        String fieldName1 = "u";
        String fieldName2 = "Hello";
        String fieldName3 = "Goodbye";
        // The delete removes u and Hello, and the later select asks for u and Goodbye, so one
        // requested field has been deleted and one is still there.
        List<String> fieldNameDeleteList = new ArrayList<String>();
        fieldNameDeleteList.add(fieldName1);
        fieldNameDeleteList.add(fieldName2);

        List<String> fieldNameSelectList = new ArrayList<String>();
        fieldNameSelectList.add(fieldName1);
        fieldNameSelectList.add(fieldName3);

        List<Field> fieldList = new ArrayList<Field>();
        fieldList.add(new Field(fieldName1, IMDBEncodeDecoder.getInstance().encodeString("fieldValue1")));
        fieldList.add(new Field(fieldName2, IMDBEncodeDecoder.getInstance().encodeString("fieldValue2")));
        fieldList.add(new Field(fieldName3, IMDBEncodeDecoder.getInstance().encodeString("fieldValue3")));

        createTable(tableName);
        Transaction txn;
        Future<Record> result;
        try {
            // Each step runs in its own transaction and try block, so a failure drops the table
            // but the later steps still run. Integer.MAX_VALUE seconds makes each wait effectively
            // unbounded.
            txn = client.beginTransaction();
            txn.insert(tableName, key, fieldList);
            txn.commit().get(Duration.ofSeconds(Integer.MAX_VALUE));
        } catch (Exception ex) {
            if (ex instanceof ClientException) ((ClientException) ex).getErrorCode();
            dropTable(tableName);
        }

        try {
            txn = client.beginTransaction();
            txn.delete(tableName, key, fieldNameDeleteList);
            txn.commit().get(Duration.ofSeconds(Integer.MAX_VALUE));
        } catch (Exception ex) {
            if (ex instanceof ClientException) ((ClientException) ex).getErrorCode();
            dropTable(tableName);
        }

        try {
            txn = client.beginTransaction();
            result = txn.select(tableName, key, fieldNameSelectList);
            // The commit is awaited before the select future is read.
            txn.commit().get(Duration.ofSeconds(Integer.MAX_VALUE));
            Record readRecord = result.get(Duration.ofSeconds(Integer.MAX_VALUE));
        } catch (Exception ex) {
            if (ex instanceof ClientException) ((ClientException) ex).getErrorCode();
            dropTable(tableName);
        }

        try {
            txn = client.beginTransaction();
            // The two-argument select reads the whole record, and every field returned is printed.
            result = txn.select(tableName, key);
            txn.commit().get(Duration.ofSeconds(Integer.MAX_VALUE));
            Record readRecord = result.get(Duration.ofSeconds(Integer.MAX_VALUE));
            for (Field field : readRecord.getValue()) {
                System.out.println(field);
            }
        } catch (Exception ex) {
            if (ex instanceof ClientException) ((ClientException) ex).getErrorCode();
            dropTable(tableName);
        }
        // Final cleanup, which runs whether or not the earlier steps failed.
        dropTable(tableName);
    }

    public static void doInsertTxn(final IMDBClient client) {
        long start = System.nanoTime();
        // Appending the nanoTime start to the key gives each call its own key in the Something2
        // table. The outcome is only logged, and no follow-up request is sent.
        client.insert(tableName, "key1"+start, fieldList).respond(new Responder<Void>() {
            @Override
            public void onException(Throwable throwable) {
                Logger.debug(throwable);
            }

            @Override
            public void onValue(Void record) {
                Logger.debug("AAAA");
            }
        }).ensure(() -> {return;});
    }

    public static void main(String[] args) {

        new AtomicInteger();
        // Every second this loop zeroes both counters and prints the latency summary. The thread
        // is not a daemon and never exits, so the process keeps running after main returns.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000l);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                counter.getAndSet(0);
                errorCounter.getAndSet(0);
                latency.printResults(System.out, "ECHO");
            }
        });
        t.start();
        System.out.println("==========================================");
        // Replaces the static default before the client is created.
        config = new ClientConfig(4, 32);
        client = new JavaClient(Configuration.server("192.168.1.121:9876"), config);
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        int NUM_ITEMS = 20000;
        int WORKER_NUM = 128;
        
        
        List<Field> testField = new ArrayList<>();
        testField.add(new Field("count", IMDBEncodeDecoder.getInstance().encodeLong(0l)));

        System.out.println("--------------Start processing---------------------");
        // Starts 128 independent echo loops, which keeps that many requests in flight.
        for (int i = 0; i < WORKER_NUM; i++) {
            doEcho(client);
        }
        try {
            // Lets the loops run for 50 seconds before main returns; the reporter thread keeps the
            // JVM alive after that.
            Thread.sleep(50000l);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
