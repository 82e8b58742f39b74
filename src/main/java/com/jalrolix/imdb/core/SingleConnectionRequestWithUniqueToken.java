/*
 * Single request bound to a connection given up front, instead of a node picked from the cluster.
 * run writes the message and hands the request to that connection; whether or not that fails, it
 * then releases buffers and starts the timeout timer. Values complete on the cluster executor,
 * while errors are logged and then completed through isolateException.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;

import org.pmw.tinylog.Logger;

public class SingleConnectionRequestWithUniqueToken<T> extends SingleRequest<T> {

    private Connection connection;

    public SingleConnectionRequestWithUniqueToken(Token token, SingleMessage<T> message, Connection connection) {
        super(token, message);
        this.connection = connection;
    }

    public SingleConnectionRequestWithUniqueToken(Token token, SingleMessage<T> message, long timeout, Connection connection) {
        super(token, message, timeout);
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            prepareWrite(connection);
            writeRemaining++; // to write properly
            connection.execute(this);
        } catch (ClientException ex) {
            // Client errors keep their cause; any other failure is printed and reported as
            // CLOSED_ERROR.
            finishException(ex);
        } catch (Exception e) {
            e.printStackTrace();
            finishException(ErrorCode.CLOSED_ERROR);
        }
        // Runs after both the success and failure paths, so a failed send still gets its buffer
        // release and a timer.
        checkReleaseBuffer();
        scheduleTimer();
    }

    @Override
    public void onValue(T value) {
        isolateValueInClusterTaskPool(value);
    }

    @Override
    public void onException(Throwable ex) {
        Logger.error(getClass().getName() + " recycle token due to exception " + ex);
        isolateException(ex);
    }
}
