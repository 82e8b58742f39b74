/*
 * Commit or abort outcome, each mapped to a one-byte code returned by get.
 */
package com.jalrolix.imdb.transaction;

enum CommitStatus {
    TXN_ABORT(0),
    TXN_COMMIT(1);

    private final byte txnType;

    CommitStatus(int txnType) {
        this.txnType = (byte) txnType;
    }

    public byte get() {
        return txnType;
    }
}
