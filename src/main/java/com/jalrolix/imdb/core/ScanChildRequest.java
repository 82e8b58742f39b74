/*
 * Request to one node for its part of a scan, whose outcome is passed on to the parent request.
 * next yields the child's node once, after which hasNext is false. On either outcome the token
 * goes back to the pool first, then this request's result is set, then the parent is notified, so
 * the parent receives every child's value or error.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.common.RecordSet;

public class ScanChildRequest extends RPC<RecordSet> {
    private boolean hasNext = true;
    private ScanChildMessage message;
    private final MultiRecordRequest parentRequest;

    public ScanChildRequest(Token token, ScanChildMessage message, MultiRecordRequest parentRequest) {
        this(token, message, parentRequest, token.getTimeout());
    }

    private ScanChildRequest(Token token, ScanChildMessage message, MultiRecordRequest parentRequest, long timeout) {
        super(token, timeout, false);
        this.message = message;
        this.parentRequest = parentRequest;
        this.isValid = true;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Node next() {
        this.hasNext = false;
        return message.getNode(cluster);
    }

    @Override
    Message<RecordSet> getMessage() {
        return message;
    }

    @Override
    public void onValue(RecordSet value) {
        // Recycled before the result is set; recycling the same token again without an acquire in
        // between stops the process, as Token.recycle shows.
        token.recycle();

        setValue(value);

        parentRequest.onValue(value);
    }

    @Override
    public void onException(Throwable ex) {
        token.recycle();

        setException(ex);

        parentRequest.onException(ex);
    }
}
