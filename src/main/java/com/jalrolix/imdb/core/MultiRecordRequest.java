/*
 * Sends one MultiMessage to many nodes and merges the replies into one RecordSet. The constructor
 * builds a ScanChildRequest for each node that getNodes returns for cluster 0, each with its own
 * token. The children report back through onValue and onException. The promise completes once
 * every child has delivered a value, or at the first exception, which also invalidates all
 * children.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.common.RecordSet;

import io.trane.future.Future;
import io.trane.future.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiRecordRequest extends Promise<RecordSet> implements RPCFuture<RecordSet> {
    private final MultiMessage<RecordSet> message;
    private final List<ScanChildRequest> requests;
    private final RecordSet results;
    /**
     * Number of children that have not yet delivered a value; set only in send.
     */
    private AtomicInteger remaining;

    public MultiRecordRequest(ReactorManager reactors, MultiMessage<RecordSet> message){
        this.message = message;
        this.requests = new ArrayList<>();
        this.results = new RecordSet();
        ScanChildMessage childMessage;
        for(Node n : message.getNodes(reactors.getCluster(0))){
            childMessage = new ScanChildMessage(reactors,n, this.message);
            this.requests.add(new ScanChildRequest(reactors.acquireToken(),childMessage, this));
        }
        remaining = new AtomicInteger(0);
    }

    Message<RecordSet> getMessage() {
        return message;
    }

    /**
     * Counts every child before any is sent. The result is set when the count falls back to zero.
     */
    @Override
    public Future<RecordSet> send(){
        remaining.set(requests.size());
        for(ScanChildRequest r : requests){
            r.send();
        }
        return this;
    }

    /**
     * Calls invalidate on each child, so children still running can stop once the result is
     * decided.
     */
    private void stopAll() {
        for(ScanChildRequest r : requests){
            r.invalidate();
        }
    }

    /**
     * Adds rs2 into rs1 and returns rs1 itself, so rs1 is changed.
     */
    private RecordSet unitedRecordSet(RecordSet rs1, RecordSet rs2) {
        rs1.addAll(rs2);
        return rs1;
    }
    @Override
    public void onValue(RecordSet value) {
        // Once the promise is set, later replies are ignored, for example after an exception.
        if (isDefined()) {
            return;
        }
        results.addAll(value);
        // With three children, remaining starts at 3, and the third value brings it to 0 and sets
        // the merged results.
        if (remaining.decrementAndGet() == 0) {
            setValue(results);
        }
    }

    @Override
    public void onException(Throwable ex) {
        if (isDefined()) {
            return;
        }
        setException(ex);
        stopAll();
    }
}
