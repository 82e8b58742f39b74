/*
 * Runs one scan across every node of the first cluster, with one ScanChildSession per node, all
 * started by send. Each child reports back through onValue or onException. The session is itself
 * the promise returned to the caller. It completes with the merged set once the remaining count
 * reaches zero, or fails on the first exception, which also stops every child. Records are merged
 * only when the policy accumulates; otherwise the value is the set built in the constructor, to
 * which nothing here adds.
 */
package com.jalrolix.imdb.secondaryindex;

import com.jalrolix.imdb.IMDBClient;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.RPCFuture;
import com.jalrolix.imdb.core.ReactorManager;

import io.trane.future.Future;
import io.trane.future.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * All information of a scanning operation should be stated here.
 * <p>
 * One child session is run for each node of the cluster.
 */
public class ScanSession extends Promise<ResultSet<KeyRecord>> implements RPCFuture<ResultSet<KeyRecord>> {
    private ScanPolicy scanPolicy;
    private List<ScanChildSession> scanChildSessionList;
    private AtomicInteger remaining;
    private ResultSet<KeyRecord> resultSet;

    public ScanSession(IMDBClient client, ReactorManager reactors, Filter filter, List<String> fieldNameList, BiConsumer<String, Record> recordHandler, ScanPolicy scanPolicy) {
        this.scanPolicy = scanPolicy;
        resultSet = new ResultSet<>(scanPolicy);

        scanChildSessionList = new ArrayList<>();
        //only the first cluster is scanned
        for (Node node : reactors.getCluster(0).getAllNodes()) {
            ScanChildSession scanChildSession = new ScanChildSession(this, client, reactors,
                    node, filter, fieldNameList,
                    recordHandler, scanPolicy);
            scanChildSessionList.add(scanChildSession);
        }

        // Counts the reports still expected. With three nodes, the third onValue call brings it to
        // 0 and sets the value.
        remaining = new AtomicInteger(scanChildSessionList.size());
    }

    @Override
    public Future<ResultSet<KeyRecord>> send() {
        for (ScanChildSession scanChildSession : scanChildSessionList) {
            // The future that execute returns is not kept; results reach this promise only through
            // onValue and onException.
            scanChildSession.execute();
        }

        return this;
    }

    @Override
    public void onValue(ResultSet<KeyRecord> value) {
        //ignore if the session is finished
        if (isDefined()) {
            return;
        }

        if (scanPolicy.isAccumulate()) {
            // addAll moves the child's skipped records in first, then its pending ones.
            resultSet.addAll(value);
        }

        if (remaining.decrementAndGet() == 0) {
            setValue(resultSet);
        }
    }

    @Override
    public void onException(Throwable ex) {
        //ignore if the session is finished
        if (isDefined()) {
            return;
        }

        // Every child is stopped before the exception is set.
        stopAll();

        setException(ex);
    }

    private void stopAll() {
        for (ScanChildSession scanChildSession : scanChildSessionList) {
            scanChildSession.stop();
        }
    }

}
