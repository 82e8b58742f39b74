/*
 * Request sent to the one node its message names; iteration yields that node once and then stops.
 * The node is looked up from the cluster when next runs, so it reflects the cluster state at that
 * moment.
 */
package com.jalrolix.imdb.core;

public class SingleRequest<T> extends RPC<T> {
    private boolean hasNext = true;
    protected SingleMessage<T> message;

    public SingleRequest(Token token, SingleMessage<T> message) {
        this(token, message, token.getTimeout());
    }
    public SingleRequest(Token token, SingleMessage<T> message, long timeout){
        super(token, timeout);
        this.message = message;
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
    Message<T> getMessage() {
        return message;
    }
}
