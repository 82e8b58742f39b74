/*
 * Commit request sent without waiting for it: send dispatches it, recycles the token at once and
 * returns itself, and any later reply or failure is ignored.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.core.Token;

import io.trane.future.Future;

class FastCommitCommand<T> extends CommitCommand {
    FastCommitCommand(final MultiTransaction txn, final Token token, final CommitStatus status, final long commitTS) {
        super(txn, token, status, commitTS);
    }

    FastCommitCommand(final MultiTransaction txn, final Token token, final CommitStatus status, final long commitTS,
                      final long timeout) {
        super(txn, token, status, commitTS, timeout);
    }

    @Override
    public Future<Void> send() {
        try {
            // Any Exception from sending or recycling is printed rather than propagated, and this
            // object is still returned.
            super.send();
            token.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this;
    }

    @Override
    public void onValue(Void value) {
        // do nothing
    }

    @Override
    public void onException(Throwable ex) {
        // do nothing
    }
}
