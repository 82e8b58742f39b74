/*
 * Builds the second-phase request that tells every node a MultiTransaction touched whether it
 * committed or aborted. CommitMessage takes its target nodes from the transaction's server reads
 * and buffered writes, writes the transaction UUID followed by a timestamp, and reads no value
 * from replies. The status itself is never serialized; an abort goes out as timestamp 0.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.Token;
import com.jalrolix.imdb.core.VoidReplicatedRequest;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

class CommitCommand extends VoidReplicatedRequest {
    static final MethodID methodID = MethodID.TRANSACTION_COMMIT;

    /**
     * Uses the token's own timeout when none is given.
     */
    CommitCommand(final MultiTransaction txn, final Token token, final CommitStatus status, final long commitTS) {
        this(txn, token, status, commitTS, token.getTimeout());
    }

    CommitCommand(final MultiTransaction txn, final Token token, final CommitStatus status, final long commitTS,
                  final long timeout) {
        super(token, new CommitMessage(txn, status, commitTS), timeout);
    }

    static class CommitMessage implements ReplicatedMessage<Void> {
        private final MultiTransaction txn;
        private final CommitStatus status;
        private final long maxCommitTS;

        CommitMessage(final MultiTransaction txn, final CommitStatus status, final long maxCommitTS) {
            this.txn = txn;
            this.status = status;
            // An abort always sends 0, whatever timestamp the caller passed; e.g. TXN_ABORT with
            // 1500 still stores and writes 0.
            this.maxCommitTS = status == CommitStatus.TXN_ABORT ? 0 : maxCommitTS;
        }

        @Override
        public MethodID getMethodID() {
            return methodID;
        }

        @Override
        public List<Node> getNodes(final Cluster cluster) {
            // Nodes come from both server-side reads and buffered writes, with duplicates removed.
            return txn.getAllNodes(cluster);
        }

        @Override
        public void write(BytesOut output) {
            Serializer.writeUUID(output, txn.getTxnId());
            Serializer.writeLong(output, maxCommitTS);
        }

        @Override
        public Void read(BytesIn input) throws Exception {
            return null;
        }

        @Override
        public String toString() {
            return "CommitMessage{" +
                    "id=" + txn.getTxnId() +
                    ",status=" + status +
                    ", timestamp=" + maxCommitTS +
                    '}';
        }
    }
}
