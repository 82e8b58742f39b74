package com.jalrolix.imdb.secondaryindex;

/**
 * Settings for one scan. The no-argument constructor fills every field from the defaults below.
 */
public class ScanPolicy {
    /**
     * A per-node limit on unanswered requests; 5 per node over 3 nodes allows 15 in total.
     */
    private static final int DEFAULT_MAX_CONCURRENT_PRODUCING = 5;
    /**
     * Sent in the begin-scan request as the most records per reply.
     */
    private static final int DEFAULT_MAX_RECORD_EACH_TIME = 100;
    /**
     * Integer.MAX_VALUE leaves the count effectively unbounded.
     */
    private static final int DEFAULT_MAX_RECORD_TO_RECEIVE = Integer.MAX_VALUE;
    /**
     * isFull trips above this many pending records. It limits sending only in accumulate mode.
     */
    private static final int DEFAULT_MAX_RESULT_SET_SIZE = 1000;
    private static final boolean DEFAULT_IS_ACCUMULATE = false;
    private static final int DEFAULT_RESULT_SET_SIZE = 1000;

    /**
     * Paired with the sleep default, the consumer sleeps 10 ms after every 10 empty polls in a
     * row.
     */
    private static final int DEFAULT_MAX_CONTINUOUS_CONSUME_COUNT = 10;
    private static final int DEFAULT_SLEEP_TIME_TO_WAIT_FOR_NEXT_DATA_IN_MS = 10;
    private static final int DEFAULT_MAX_TIMEOUT_COUNT = 10; //try to retry to a timeout request 10 times before report error.
    private static final int DEFAULT_TIMEOUT_CHILD_SESSION_IN_MS = 1800000; //30 mins. timeout for each child session (in milliseconds)
    private static final int DEFAULT_TIMEOUT_WHOLE_SESSION_IN_MS = 9000000; //2h30". timeout for the overall session (in milliseconds)


    /**
     * Maximum concurrent request can be sent to the server.
     * <p>
     * Do not set the number so high, or the client may experience some issue.  (default value is 5)
     */
    private int maxConcurrentProducing;
    /**
     * The maximum number of records to send each time a client asks for it.
     * <p>
     * Do not set this number so high, or the server can not process it. (by default: 100)
     */
    private int maxRecordEachTime;
    /**
     * The maximum number of records to receive within a session.
     * <p>
     * By default, it should be Integer.MAX_VALUE.
     * <p>
     * We do not care too much about this parameter, however we add it because user can use it to test the performance.
     */
    private int maxRecordToReceive;
    /**
     * Maximum result set size
     * <p>
     * Do not set the number so high.
     */
    private int maxResultSetSize;
    /**
     * True to collect all results in returns
     * <p>
     * False to just iterate and return
     */
    private boolean isAccumulate;
    /**
     * Maximum of concurrent continuous consume
     * It is a cycle!
     * Java client will check for the next result with the consumer within this count
     * If 10 continuously consume, it will temporarily stop and wait for data to come.
     */
    private int maxContinuousConsume;
    /**
     * Sleep time to wait for data when continuous consume
     */
    private int sleepTimeToWaitForNextDataInMs;
    /**
     * Maximum the number of timeout before returning error to the client
     * <p>
     * By default, client will try 10 times.
     */
    private int maxTimeout;
    /**
     * Timeout for each child session (in milliseconds)
     */
    private long timeoutChildSessionInMs;
    /**
     * Timeout for the overall session (in milliseconds)
     */
    private long timeoutWholeSessionInMs;

    /**
     * A single shared mutable instance, so a setter called on it changes the policy for everyone
     * using DEFAULT.
     */
    public final static ScanPolicy DEFAULT = new ScanPolicy();

    public ScanPolicy() {
        this.maxConcurrentProducing = DEFAULT_MAX_CONCURRENT_PRODUCING;
        this.maxRecordEachTime = DEFAULT_MAX_RECORD_EACH_TIME;
        this.maxRecordToReceive = DEFAULT_MAX_RECORD_TO_RECEIVE;
        this.maxResultSetSize = DEFAULT_MAX_RESULT_SET_SIZE;
        this.isAccumulate = DEFAULT_IS_ACCUMULATE;

        this.maxContinuousConsume = DEFAULT_MAX_CONTINUOUS_CONSUME_COUNT;
        this.sleepTimeToWaitForNextDataInMs = DEFAULT_SLEEP_TIME_TO_WAIT_FOR_NEXT_DATA_IN_MS;
        this.maxTimeout = DEFAULT_MAX_TIMEOUT_COUNT;

        // The int constants widen to long fields.
        this.timeoutChildSessionInMs = DEFAULT_TIMEOUT_CHILD_SESSION_IN_MS;
        this.timeoutWholeSessionInMs = DEFAULT_TIMEOUT_WHOLE_SESSION_IN_MS;
    }

    /**
     * Calling this() first keeps the defaults for the consume, timeout and session-timeout
     * settings.
     */
    public ScanPolicy(int maxConcurrentProducing, int maxRecordEachTime, int maxRecordToReceive, int maxResultSetSize, boolean isAccumulate) {
        //start from the defaults for the settings not given here
        this();
        this.maxConcurrentProducing = maxConcurrentProducing;
        this.maxRecordEachTime = maxRecordEachTime;
        this.maxRecordToReceive = maxRecordToReceive;
        this.maxResultSetSize = maxResultSetSize;
        this.isAccumulate = isAccumulate;
    }

    public int getMaxConcurrentProducing() {
        return maxConcurrentProducing;
    }

    public void setMaxConcurrentProducing(int maxConcurrentProducing) {
        this.maxConcurrentProducing = maxConcurrentProducing;
    }

    public int getMaxRecordEachTime() {
        return maxRecordEachTime;
    }

    public void setMaxRecordEachTime(int maxRecordEachTime) {
        this.maxRecordEachTime = maxRecordEachTime;
    }

    public int getMaxRecordToReceive() {
        return maxRecordToReceive;
    }

    public void setMaxRecordToReceive(int maxRecordToReceive) {
        this.maxRecordToReceive = maxRecordToReceive;
    }

    public int getMaxResultSetSize() {
        return maxResultSetSize;
    }

    public void setMaxResultSetSize(int maxResultSetSize) {
        this.maxResultSetSize = maxResultSetSize;
    }

    public boolean isAccumulate() {
        return isAccumulate;
    }

    public void setAccumulate(boolean accumulate) {
        isAccumulate = accumulate;
    }

    /**
     * Number of empty consume calls in a row allowed before the consumer sleeps.
     */
    public int getMaxContinuousConsume() {
        return maxContinuousConsume;
    }

    public void setMaxContinuousConsume(int maxContinuousConsume) {
        this.maxContinuousConsume = maxContinuousConsume;
    }

    public int getSleepTimeToWaitForNextDataInMs() {
        return sleepTimeToWaitForNextDataInMs;
    }

    public void setSleepTimeToWaitForNextDataInMs(int sleepTimeToWaitForNextDataInMs) {
        this.sleepTimeToWaitForNextDataInMs = sleepTimeToWaitForNextDataInMs;
    }

    /**
     * Consecutive timeouts tolerated; the next one fails the scan.
     */
    public int getMaxTimeout() {
        return maxTimeout;
    }

    public void setMaxTimeout(int maxTimeout) {
        this.maxTimeout = maxTimeout;
    }

    public long getTimeoutChildSessionInMs() {
        return timeoutChildSessionInMs;
    }

    public void setTimeoutChildSessionInMs(long timeoutChildSessionInMs) {
        this.timeoutChildSessionInMs = timeoutChildSessionInMs;
    }

    public long getTimeoutWholeSessionInMs() {
        return timeoutWholeSessionInMs;
    }

    public void setTimeoutWholeSessionInMs(long timeoutWholeSessionInMs) {
        this.timeoutWholeSessionInMs = timeoutWholeSessionInMs;
    }

    @Override
    public String toString() {
        return "ScanPolicy{" +
                "maxConcurrentProducing=" + maxConcurrentProducing +
                ", maxRecordEachTime=" + maxRecordEachTime +
                ", maxRecordToReceive=" + maxRecordToReceive +
                ", maxResultSetSize=" + maxResultSetSize +
                ", isAccumulate=" + isAccumulate +
                ", maxContinuousConsume=" + maxContinuousConsume +
                ", sleepTimeToWaitForNextDataInMs=" + sleepTimeToWaitForNextDataInMs +
                ", maxTimeout=" + maxTimeout +
                ", timeoutChildSessionInMs=" + timeoutChildSessionInMs +
                ", timeoutWholeSessionInMs=" + timeoutWholeSessionInMs +
                '}';
    }
}
