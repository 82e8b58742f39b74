package com.jalrolix.imdb.secondaryindex;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Results are collected in this class. In an accumulate context, results can be
 * collected during great number of responses.
 *
 * <p>
 * Results will be continuously decoded from the network and put in here so that
 * the sender can wait for the next response. It means that a receiver is also
 * an iterator.
 *
 * @param <RecordType> type of the collected records
 */
public class ResultSet<RecordType> {
    private static final int QUEUE_SIZE = 1000;
    //the configuration to make correct behavior
    private ScanPolicy scanPolicy;
    //A queue to collect would-be returned results.
    private ConcurrentLinkedQueue<RecordType> recordQueue;
    //A extra queue collect used results (these skipped records are moved back when merged with addAll)
    private ConcurrentLinkedQueue<RecordType> skipQueue;

    ResultSet(ScanPolicy scanPolicy) {
        this.scanPolicy = scanPolicy;
        recordQueue = new ConcurrentLinkedQueue<>();
        skipQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Full only when strictly more than the limit are pending: with 1000, the 1001st record makes
     * it full. The limit comes from the ScanPolicy of the session that made this set.
     */
    public boolean isFull() {
        return recordQueue.size() > scanPolicy.getMaxResultSetSize();
    }

    /**
     * The other set's skipped records are moved in first and cleared there, so they come before
     * its pending records. Its record queue is copied but left as is.
     */
    public void addAll(ResultSet<RecordType> resultSet) {
        if (!resultSet.getSkipQueue().isEmpty()) {
            recordQueue.addAll(resultSet.getSkipQueue());
            resultSet.getSkipQueue().clear();
        }
        recordQueue.addAll(resultSet.getRecordQueue());
    }

    public boolean hasNext() {
        return !recordQueue.isEmpty();
    }

    /**
     * Throws NoSuchElementException when empty, so check hasNext first.
     */
    public RecordType next() {
        return recordQueue.remove();
    }

    /**
     * Skipping queue is for double usage in case the request keep come back. Same
     * results have been used. The interesting thing is, some records will be
     * rejected to avoid duplication. So that we can skip some records earlier in
     * order to check them from the server later
     */
    public RecordType skip() {
        // Like next, but the record is kept in skipQueue so a later addAll can bring it into a
        // merged set.
        RecordType returnValue = recordQueue.remove();
        skipQueue.add(returnValue);
        return returnValue;
    }

    public void add(RecordType keyRecord) {
        recordQueue.add(keyRecord);
    }

    public ConcurrentLinkedQueue<RecordType> getRecordQueue() {
        return recordQueue;
    }

    public int size() {
        return recordQueue.size();
    }

    public ConcurrentLinkedQueue<RecordType> getSkipQueue() {
        return skipQueue;
    }

}
