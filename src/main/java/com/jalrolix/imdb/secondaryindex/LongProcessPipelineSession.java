package com.jalrolix.imdb.secondaryindex;

import io.trane.future.Future;
import io.trane.future.Tailrec;

import java.util.concurrent.ExecutorService;

/**
 * This interface is for long process which need to send lots of request to the
 * servers. The main idea is to make all the sending, waiting and consumer to
 * run following an endless pipeline. The consumer part can
 * use an executor service to consume
 */
public interface LongProcessPipelineSession {
    /**
     * Define an executor service pool to submit consumption in the stage consume
     * (default null so that the consume happens in the same thread)
     */
    default ExecutorService getExecutorService() {
        return null;
    }

    /**
     * Main loop to execute producing and consume in the pipeline
     */
    default Future<Void> produceAndConsume() {
        // Tailrec keeps each produce and consume round from deepening the stack, however many
        // rounds the scan takes.
        return Tailrec.apply(() -> {
            if (running()) {
                return produce().flatMap(res -> {
                    // With an executor, consume runs on another thread and the next produce starts
                    // at once. Without one, consume finishes before the next round.
                    if (getExecutorService() != null)
                        getExecutorService().submit(this::consume);
                    else
                        consume();
                    return produceAndConsume();
                });
            }

            // The loop ends only when running() returns false.
            return Future.VOID;
        });
    }

    /**
     * Main loop driver
     *
     * @return a Future when the process is terminated
     */
    default Future<Void> execute() {
        // The catch sees only exceptions thrown while building the chain. Failures inside the
        // futures go through rescue, which reports them and keeps the failure in the returned
        // future.
        try {
            return beginSession()
                    .flatMap(beginScanResponse -> {
                        // The session id must be stored before the first produce, since every scan
                        // request carries it.
                        setSessionId(beginScanResponse.getSessionId());
                        return produceAndConsume();
                    })
                    .rescue(throwable -> {
                        onFailure(throwable);
                        return Future.exception(throwable);
                    })
                    .voided();
        } catch (Exception ex) {
            ex.printStackTrace();
            stop();
            onFailure(ex);
            return Future.exception(ex);
        }
    }

    /**
     * Request the server to open a session and return a sessionId
     */
    Future<BeginScanResponse> beginSession();

    void setSessionId(long sessionId);

    /**
     * Send request to the server and setup a server handler
     */
    Future<Void> produce();

    /**
     * Consume the responded result set
     */
    void consume();

    /**
     * Whether the session is still running and not terminated. User should define
     * the conditions
     */
    boolean running();

    /**
     * Stop all the process and exit. User must define in the implementation how
     * resources are been cleaned.
     */
    void stop();

    void onFailure(Throwable throwable);
}
