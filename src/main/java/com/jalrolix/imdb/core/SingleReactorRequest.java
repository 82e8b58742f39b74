/*
 * Single request that overrides the isolate hooks to set its value or error directly in the thread
 * that delivers it.
 */
package com.jalrolix.imdb.core;

public class SingleReactorRequest<T> extends SingleRequest<T> {

    public SingleReactorRequest(Token token, SingleMessage<T> message) {
        this(token, message, token.getTimeout());
    }
    public SingleReactorRequest(Token token, SingleMessage<T> message, long timeout){
        super(token, message, timeout);
    }

    @Override
    protected void isolateValue(T value) {
        setValue(value);
    }

    @Override
    protected void isolateException(Throwable ex) {
        setException(ex);
    }
}
