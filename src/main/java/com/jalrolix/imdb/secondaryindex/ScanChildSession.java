package com.jalrolix.imdb.secondaryindex;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.IMDBClient;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReactorManager;

import io.trane.future.Future;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Main session of scanning. The session is not object initiated so that it run
 * through the iteration and output records one by one to the handler
 *
 * Scan process goes like following:
 * <p>
 * `BeginScan`: tell the server to start a new session.
 * <p>
 * `Scan`: scan all records, keep on scanning until client stop the scan session
 */
public class ScanChildSession implements LongProcessPipelineSession {
    private final ScanSession parent;
    private IMDBClient client;
    private Node node;
    private long sessionId;

    private boolean running;
    private boolean producing;
    private boolean consuming;

    private Filter filter;
    private List<String> fieldNameList;
    private ScanPolicy scanPolicy;
    private BiConsumer<String, Record> recordHandler;
    private ResultSet<KeyRecord> resultSet;

    //related to scan policy
    private AtomicInteger currentCommandId;
    private AtomicInteger continuousConsumeCount;
    private AtomicInteger continuousTimeoutCount;
    private AtomicInteger concurrentProducing;
    private int totalConsume;

    /**
     * A scan session spawns as many child sessions as the number of nodes. Each
     * child session runs only on a node.
     * @param parent
     * @param client
     * @param reactors
     * @param node
     * @param filter
     * @param fieldNameList
     * @param recordHandler
     * @param scanPolicy
     */
    ScanChildSession(ScanSession parent, IMDBClient client, ReactorManager reactors, Node node, Filter filter, List<String> fieldNameList, BiConsumer<String, Record> recordHandler, ScanPolicy scanPolicy) {
        continuousConsumeCount = new AtomicInteger(0);
        continuousTimeoutCount = new AtomicInteger(0);
        concurrentProducing = new AtomicInteger(0);
        totalConsume = 0;

        //initial state for session of this node
        running = true;
        producing = true;
        consuming = true;

        this.parent = parent;
        this.client = client;
        this.node = node;
        this.filter = filter;
        this.fieldNameList = fieldNameList;
        this.recordHandler = recordHandler;
        this.scanPolicy = scanPolicy;

        currentCommandId = new AtomicInteger(0);
        resultSet = new ResultSet<>(scanPolicy);
    }

    @Override
    public Future<BeginScanResponse> beginSession() {
        // The per-response record limit is sent once, when the session opens.
        BeginScanMessage beginScanMessage = new BeginScanMessage(node, filter, fieldNameList, scanPolicy.getMaxRecordEachTime());
        return client.sendSingle(beginScanMessage);
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Future<Void> produce() {
        // A request goes out when the set has room, or records are not kept, and fewer than
        // maxConcurrentProducing requests are unanswered. The default 5 allows five in flight per
        // node.
        if (running()) {
            //check policy to update the resultSet
            boolean isToSendRequest = (!resultSet.isFull() || !scanPolicy.isAccumulate())
                    && concurrentProducing.get() < scanPolicy.getMaxConcurrentProducing();

            //we need to check whether there is availability to send more request
            if (!isToSendRequest) {
                return Future.VOID;
            }

            ScanCommandName scanCommandName = nextScanCommandName();
            int commandId = nextCommandId();

            // The message holds this session's result set, so records are added while the reply is
            // decoded, before the returned future completes.
            ScanMessage scanMessage = new ScanMessage(node, sessionId, scanCommandName, commandId, resultSet);
            if (!producing) {
                return Future.VOID;
            }
            concurrentProducing.getAndIncrement();

            try {
                return client.sendSingle(scanMessage).flatMap(scanResponse -> {
                    // Any reply frees a slot and ends the current timeout streak.
                    concurrentProducing.getAndDecrement();
                    continuousTimeoutCount.getAndSet(0);
                    // After the node reports end of session no more requests go out, and consume
                    // can then finish this child.
                    if (scanResponse.getSessionStatus() == ScanSessionStatus.SS_END_OF_SESSION) {
                        this.producing = false;
                    }
                    return Future.VOID;
                }).rescue(throwable -> {
                    // A failed request frees its slot too.
                    concurrentProducing.getAndDecrement();
                    if (throwable instanceof ClientException) {
                        if (((ClientException) throwable).getErrorCode() == ErrorCode.TIMEOUT_ERROR) {
                            // getAndIncrement returns the old count, so with maxTimeout 10 the
                            // first ten consecutive timeouts are ignored and the 11th fails the
                            // scan.
                            if (continuousTimeoutCount.getAndIncrement() == scanPolicy.getMaxTimeout()) {
                                return Future.exception(new ClientException(ErrorCode.TIMEOUT_ERROR));
                            } else {
                                return Future.VOID;
                            }
                        }
                    }
                    // Any other error fails produce, which ends produceAndConsume and reaches the
                    // rescue in execute.
                    return Future.exception(throwable);
                }).voided();
            } catch (Exception ex) {
                // Only synchronous throws land here; the failure goes to the parent and the loop
                // sees running() false next round.
                ex.printStackTrace();
                onFailure(ex);
                return Future.VOID;
            }
        } else {
            // Once stopped, the child hands its result set to the parent.
            parent.onValue(resultSet);
            return Future.VOID;
        }
    }

    /**
     * Command ids start at 0 and rise by one per request built.
     */
    private int nextCommandId() {
        return currentCommandId.getAndIncrement();
    }

    /**
     * Every request asks the server to continue the same session.
     */
    private ScanCommandName nextScanCommandName() {
        return ScanCommandName.CONTINUE;
    }

    @Override
    public void consume() {
        if (running()) {
            //user may send a limit before producing so that checking if finished producing is not a priority (yet)
            if (!resultSet.hasNext()) {
                //we check whether there are too much consume
                if (continuousConsumeCount.incrementAndGet() <= scanPolicy.getMaxContinuousConsume()) {
                    // An empty set after the last reply ends consumption and passes the set to the
                    // parent.
                    if (!producing) {
                        consuming = false;
                        parent.onValue(resultSet);
                    }
                    return;
                } else {
                    try {
                        //Wait for new value to come and reset counter
                        continuousConsumeCount.getAndSet(0);
                        Thread.sleep(scanPolicy.getSleepTimeToWaitForNextDataInMs());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            totalConsume += resultSet.size();
            while (resultSet.hasNext()) {
                // In accumulate mode records go to the skip queue instead of being dropped, so the
                // parent can merge them later.
                KeyRecord keyRecord = scanPolicy.isAccumulate() ? resultSet.skip() : resultSet.next();
                String key = keyRecord.getKey();
                Record record = keyRecord.getRecord();
                // With no handler the queue is simply drained.
                if (recordHandler != null) {
                    recordHandler.accept(key, record);
                }
            }

        } else {
            parent.onValue(resultSet);
        }
    }

    @Override
    public boolean running() {
        // Once false, running stays false.
        if (!running) {
            return false;
        }

        // The session keeps running while either producing or consuming is unfinished.
        running = producing || consuming;
        return running;
    }

    @Override
    public void stop() {
        // Clears every flag so both loops stop at their next running() check.
        running = false;
        producing = false;
        consuming = false;
        cleanData();
    }

    private void cleanData() {
    }

    @Override
    public void onFailure(Throwable throwable) {
        stop();
        parent.onException(throwable);
    }
}
