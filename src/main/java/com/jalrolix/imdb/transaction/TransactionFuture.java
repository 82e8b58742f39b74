/*
 * Wraps a command's future, forwarding every Future call to it while counting pending operations
 * on the transaction. The constructor adds one pending operation and removes it when the command
 * completes. Each future derived through wrap adds another pending operation. It calls
 * setInTransaction when the command completes and finishOperation when the derived future
 * completes. Blocking waits, isDefined and raise go straight to the command without touching the
 * counts.
 */
package com.jalrolix.imdb.transaction;

import io.trane.future.CheckedFutureException;
import io.trane.future.Future;
import io.trane.future.Promise;
import io.trane.future.Responder;
import io.trane.future.Transformer;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Future wrapper that keeps track of the pending operations of a transaction.
 *
 * @param <T> the value type
 */
class TransactionFuture<T> implements Future<T> {
    private final MultiTransaction transaction;
    private final Future<T> command;
    

    TransactionFuture(Future<T> command, MultiTransaction transaction) {
        this.command = command;
        this.transaction = transaction;
        transaction.addPendingOperation();
        // ensure runs on success and on failure, so the pending count always drops once the
        // command is done.
        command.ensure(transaction::decreasePendingOperation);
    }
    /**
     * Every call registers a fresh callback on the command, so setInTransaction runs once per
     * derived future. Example: calling map and then onSuccess adds two pending operations and two
     * setInTransaction callbacks.
     */
    private <R> Future<R> wrap(Future<R> f) {
        transaction.addPendingOperation();
        command.ensure(transaction::setInTransaction);
        f.ensure(transaction::finishOperation);
        return f;
    } 

    @Override
    public <R> Future<R> map(Function<? super T, ? extends R> f) {
        return wrap(command.map(f));
    }

    @Override
    public <R> Future<R> flatMap(Function<? super T, ? extends Future<R>> f) {
        return wrap(command.flatMap(f));
    }

    @Override
    public <R> Future<R> transform(Transformer<? super T, ? extends R> t) {
       return wrap(command.transform(t));
    }

    @Override
    public <R> Future<R> transformWith(Transformer<? super T, ? extends Future<R>> t) {
        return wrap(command.transformWith(t));

    }

    @Override
    public <U, R> Future<R> biMap(Future<U> other, BiFunction<? super T, ? super U, ? extends R> f) {
        return wrap(command.biMap(other, f));

    }

    @Override
    public <U, R> Future<R> biFlatMap(Future<U> other, BiFunction<? super T, ? super U, ? extends Future<R>> f) {
        return wrap(command.biFlatMap(other, f));
    }

    @Override
    public Future<T> ensure(Runnable r) {
        // Even a plain ensure goes through wrap, so the runnable's future is counted as an
        // operation.
        return wrap(command.ensure(r));

    }

    @Override
    public Future<T> onSuccess(Consumer<? super T> c) {
        return wrap(command.onSuccess(c));

    }

    @Override
    public Future<T> onFailure(Consumer<Throwable> c) {
        return wrap(command.onFailure(c));

    }

    @Override
    public Future<T> respond(Responder<? super T> r) {
        return wrap(command.respond(r));

    }

    @Override
    public Future<T> rescue(Function<Throwable, ? extends Future<T>> f) {
        return wrap(command.rescue(f));

    }

    @Override
    public Future<T> interruptible() {
        return wrap(command.interruptible());

    }

    @Override
    public boolean isDefined() {
        // Read-only queries are not wrapped and add no pending operation.
        return command.isDefined();

    }

    @Override
    public T get(Duration timeout) throws CheckedFutureException {
        return command.get(timeout);
    }

    @Override
    public void join(Duration timeout) throws CheckedFutureException {
        command.join(timeout);

    }

    @Override
    public Future<Void> voided() {
        return wrap(command.voided());

    }

    @Override
    public Future<T> delayed(Duration delay, ScheduledExecutorService scheduler) {
        return wrap(command.delayed(delay, scheduler));
    }

    @Override
    public void proxyTo(Promise<T> p) {
        // Proxying would complete another promise outside the pending-operation bookkeeping, so it
        // is refused.
        throw new UnsupportedOperationException("Cannot proxy to another promise");

    }

    @Override
    public Future<T> within(Duration timeout, ScheduledExecutorService scheduler) {
        return wrap(command.within(timeout, scheduler));

    }

    @Override
    public Future<T> within(Duration timeout, ScheduledExecutorService scheduler, Throwable exception) {
        return wrap(command.within(timeout, scheduler, exception));

    }

    @Override
    public <R> Future<R> unsafeCast() {
        // Returns this instead of a derived future, so later calls still go through the tracking
        // methods.
        return (Future<R>) this;
    }

    @Override
    public void raise(Throwable ex) {
        // Interruption is forwarded to the command and adds no tracking.
        command.raise(ex);
        
    }

}
