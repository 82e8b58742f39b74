/*
 * Sends one message to every node the message names and combines their replies into a single
 * result. The node list is fetched lazily on the first hasNext or next, which also sets how many
 * replies to expect. Each reply, whether a value or an error, counts down, and the last reply
 * triggers the decision function.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class ReplicatedRequest<T> extends RPC<T> {
    private final ReplicatedMessage<T> message;
    private final List<T> results;
    private Throwable throwable;
    private final Function<List<T>, T> decideValueFunction;
    private int remaining;
    private Iterator<Node> nodeIterator;

    public ReplicatedRequest(Token token, ReplicatedMessage<T> message, Function<List<T>,T> valueFunction) {
        this(token, message, valueFunction, token.getTimeout());
    }

    public ReplicatedRequest(Token token, ReplicatedMessage<T> message, Function<List<T>,T> valueFunction, long timeout) {
        super(token, timeout);
        this.message = message;
        this.decideValueFunction = valueFunction;
        this.results = new ArrayList<>();
        this.throwable = null;
    }

    @Override
    protected void finishValue(T value) {
        results.add(value);
        checkFinish();
    }

    @Override
    protected void finishException(Throwable ex){
        // Only the first error is kept, and it is used only when the decision yields null.
        if(throwable == null){
            throwable = ex;
        }
        checkFinish();
    }

    private void checkFinish() {
        // Once the request is already settled, later replies are not counted.
        if (isDefined()) return;
        remaining--;
        if (remaining != 0) return;
        // With 3 nodes, 2 values and 1 error, remaining goes 3, 2, 1, 0, and the function then
        // sees only the 2 values.
        T value = decideValueFunction.apply(results);
        // A null decision falls back to the first error, or to a generic error if no error
        // arrived.
        if(value != null)
            onValue(value);
        else if (throwable != null)
            onException(throwable);
        else onException(new ClientException(ErrorCode.SOMETHING_WENT_WRONG));
    }

    // region ITERATE NODES
    private void initNodeIterator() {
        // The list is fetched only once, so remaining is set once and later calls reuse the same
        // iterator.
        if (nodeIterator == null){
            List<Node> nodes = message.getNodes(cluster);
            this.remaining = nodes.size();
            this.nodeIterator = nodes.iterator();
        }
    }
    // endregion

    @Override
    Message<T> getMessage() {
        return message;
    }

    @Override
    public boolean hasNext() {
        initNodeIterator();
        return nodeIterator.hasNext();
    }

    @Override
    public Node next() {
        initNodeIterator();
        return nodeIterator.next();
    }
}
