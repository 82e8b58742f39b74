/*
 * Two static checks that throw ClientException before a request goes out: one when the
 * ReactorManager reports the cluster not ready, one when a transaction is already committed.
 */
package com.jalrolix.imdb.validator;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.core.ReactorManager;

/**
 * Checks of client state before a request is sent.
 */
public final class StateValidator {

    private StateValidator() {
    }

    public static void validateClusterState(ReactorManager reactors) {
        if (!reactors.isClusterReady())
            throw new ClientException(ErrorCode.CLUSTER_NOT_READY);
    }

    /**
     * Passing true, meaning the transaction has already committed, throws
     * TRANSACTION_STATE_INVALID; false returns without effect.
     */
    public static void validateTxnCommitStatus(boolean committed) {
        if (committed)
            throw new ClientException(ErrorCode.TRANSACTION_STATE_INVALID);
    }
}
