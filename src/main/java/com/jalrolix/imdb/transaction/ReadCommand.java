/*
 * Builds a transactional read of one replicated payload. The message written to the wire carries
 * the transaction id, followed by the payload's own request bytes. Target nodes and reply decoding
 * both come from the payload. ReplicatedRequest receives the message together with the
 * valueFunction.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.ReplicatedPayload;
import com.jalrolix.imdb.core.ReplicatedRequest;
import com.jalrolix.imdb.core.Token;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

@SuppressWarnings("Duplicates")
class ReadCommand<T> extends ReplicatedRequest<T> {
    static MethodID methodID = MethodID.TRANSACTION_READ;

    ReadCommand(UUID txnID, Token token, ReplicatedPayload<T> payload, Function<List<T>, T> valueFunction) {
        // Without an explicit timeout, the token's timeout is used.
        this(txnID, token, payload, valueFunction, token.getTimeout());
    }

    ReadCommand(UUID txnID, Token token, ReplicatedPayload<T> payload, Function<List<T>, T> valueFunction, long timeout) {
        super(token, new ReadMessage(txnID, payload), valueFunction, timeout);
    }

    private static class ReadMessage<T> implements ReplicatedMessage<T> {
        private final ReplicatedPayload<T> payload;
        private final UUID txnID;

        public ReadMessage(UUID txnID, ReplicatedPayload<T> payload) {
            this.txnID = txnID;
            this.payload = payload;
        }

        @Override
        public void write(BytesOut output) {
            // The transaction id is always written, while payload bytes are written only when a
            // payload exists.
            Serializer.writeUUID(output, txnID);
            if (payload != null) {
                payload.write(output);
            }
        }

        @Override
        public T read(BytesIn input) throws Exception {
            // With no payload, nothing is read from the input and the result is null.
            return payload == null ? null : payload.read(input);

        }

        @Override
        public MethodID getMethodID() {
            return methodID;
        }

        @Override
        public List<Node> getNodes(Cluster cluster) {
            // The nodes asked are exactly those the payload reports for the cluster.
            return payload.getNodes(cluster);
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("ReadMessage{");
            sb.append("txnID=").append(txnID);
            sb.append(",payload=").append(payload);
            sb.append('}');
            return sb.toString();
        }
    }
}
