/*
 * Runs the prepare step of a transaction on every node it touches, sending each node the payloads
 * whose keys that node stores and merging the replies per payload. run groups payloads by node
 * with mapMessage, then sends one message to each node from txn.getAllNodes. Each reply or failure
 * comes back through the sendRequest callbacks into reduceValue or reduceException. These add to
 * that payload's Result and count down totalRemaining. When the count reaches zero, checkFinish
 * turns each Result into one value or one failure for the whole command. While each reply is
 * decoded, it also narrows a shared commit-timestamp window through updateTimestamp.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.core.AbstractRequest;
import com.jalrolix.imdb.core.Content;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReplicatedPayload;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.core.SingleRequest;
import com.jalrolix.imdb.core.Token;
import com.jalrolix.imdb.protocol.Deserializer;
import com.jalrolix.imdb.protocol.MethodID;
import com.jalrolix.imdb.protocol.Serializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesOut;

/**
 * A request whose value is one decided result per payload, in payload order. nodeMap must be built
 * by run before any reply arrives.
 */
@SuppressWarnings("Duplicates")
class PrepareMultiCommand<T> extends AbstractRequest<List<T>> {
    private static final MethodID methodID = MethodID.TRANSACTION_PREPARE;

    private final MultiTransaction txn;
    private final Function<List<T>, T> decideFunction;
    private final Function<List<Throwable>, Throwable> errorFunction;
    private final Function<List<T>, Boolean> checkFastPathFunction;
    private final List<? extends ReplicatedPayload<T>> payloads;
    /**
     * Keyed by the payload object itself, so lookups depend on its equals and hashCode. Two equal
     * payloads share one Result, because the second put replaces the first.
     */
    private final java.util.Map<ReplicatedPayload<T>, Result<T>> resultMap;

    /**
     * Null until run builds it. Nodes that store none of the payloads have no entry.
     */
    private java.util.Map<Node, List<ReplicatedPayload<T>>> nodeMap;
    private boolean fastPath;
    /**
     * Number of nodes that have not yet answered, with success or failure. It is set before any
     * request is sent.
     */
    private int totalRemaining;
    /**
     * Together with maxCommitTimestamp this forms a window [commitTimestamp, maxCommitTimestamp]
     * that every reply narrows.
     */
    private long commitTimestamp;
    private long maxCommitTimestamp;
    Token token;
    /**
     * When positive, the first run only reschedules itself, so sending is postponed once.
     */
    private long delay;

    PrepareMultiCommand(Token token,
                        MultiTransaction txn,
                        List<? extends ReplicatedPayload<T>> payloads,
                        Function<List<T>, T> decideFunction,
                        Function<List<Throwable>, Throwable> errorFunction,
                        Function<List<T>, Boolean> checkFastPathFunction,
                        long delay, long timeout) {
        super(token, timeout);
        this.txn = txn;
        this.token = token;
        this.decideFunction = decideFunction;
        this.errorFunction = errorFunction;
        this.checkFastPathFunction = checkFastPathFunction;
        this.payloads = payloads;
        this.resultMap = new HashMap<>(payloads.size());
        // Creating every Result up front lets reduceValue and reduceException look a payload up
        // without a null check.
        payloads.forEach(p -> {
            Result result = resultMap.put(p, new Result<>());
        });
        fastPath = false;
        this.delay = delay;
        commitTimestamp = 0;
        // The window starts as wide as possible, so the first reply sets both bounds.
        maxCommitTimestamp = Long.MAX_VALUE;
    }

    UUID getTxnId() {
        return txn.getTxnId();
    }


    @Override
    public void run() {

        // The delay is cleared before returning, so the rescheduled run falls through and sends.
        if (delay > 0) {
            this.scheduleTask(this, delay);
            delay = 0;
            return;
        }
        // Built before any send, because reply callbacks read nodeMap to pair reply entries with
        // payloads.
        nodeMap = mapMessage();

        List<Node> nodes = txn.getAllNodes(cluster);

        // The count covers every transaction node, including nodes with no payloads, so
        // checkFinish waits for all of them.
        this.totalRemaining = nodes.size();
        nodes.forEach(node -> {
            // Null here means the node stores none of the payloads. The message then writes a zero
            // count, and read returns an empty list.
            List<ReplicatedPayload<T>> payloads = nodeMap.getOrDefault(node, null);
            SingleMessage<List<T>> message = new TransactionMultiMessage<>(this, payloads, node);
            sendRequest(node, message);
        });
    }

    public long getCommitTimestamp() {return commitTimestamp;}

    public boolean isFastPath() {
        return fastPath;
    }

    /**
     * Inverts payload-to-nodes into node-to-payloads, keeping the payloads list order inside each
     * node's list. Example: A on n1 and n2, B on n2 gives n1 → [A] and n2 → [A, B]. Reply entry i
     * is later matched to list entry i.
     */
    private java.util.Map<Node, List<ReplicatedPayload<T>>> mapMessage() {
        java.util.Map<Node, List<ReplicatedPayload<T>>> result = new HashMap<>();
        payloads.forEach(payload -> {
            List<Node> nodes = payload.getNodes(cluster);//node lưu trữ key của payload này
            nodes.forEach(node -> result.computeIfAbsent(node, p -> new ArrayList<>()).add(payload));
        });
        return result;
    }


    private void sendRequest(Node node, SingleMessage<List<T>> message) {
        // Each request captures its node, so the callbacks can find the payload list that was sent
        // to that node.
        SingleRequest<List<T>> request = new SingleRequest<List<T>>(this.token, message) {
            @Override
            public void onValue(List<T> value) {
                reduceValue(node, value);
            }

            @Override
            public void onException(Throwable ex) {
                reduceException(node, ex);
            }
        };
        request.send();
    }


    private void reduceValue(Node node, List<T> value) {
        // Counted before the checks, so an empty or null reply still counts as an answer.
        totalRemaining--;
        if (value != null && !value.isEmpty()) {
            List<? extends ReplicatedPayload<T>> payloadList = nodeMap.get(node);
            // Relies on read rejecting replies shorter than the list sent, so value.get(i) is in
            // range. Example: n2 sent [A, B], and the reply [ra, rb] adds ra to A's Result and rb
            // to B's.
            for (int i = 0; i < payloadList.size(); i++) {
                Result<T> result = resultMap.get(payloadList.get(i));
                result.addResult(value.get(i));
            }
        }
        checkFinish();
    }
    /**
     * A failed node records its exception against every payload it held. A node that held none
     * (it only served reads) records it against every payload, so its failure fails the command.
     */
    private void reduceException(Node node, Throwable ex) {
        // A failed node still counts as answered, so the command can finish on mixed outcomes.
        totalRemaining--;

        List<? extends ReplicatedPayload<T>> payloadList = nodeMap.containsKey(node) ? nodeMap.get(node) : payloads;
        payloadList.forEach(payload -> {
            Result<T> result = resultMap.get(payload);
            result.addThrowable(ex);
        });
        checkFinish();
    }

    private void checkFinish() {
        // Once the command has a value or exception, later callbacks change nothing.
        if (isDefined()) {
            return;
        }
        if (totalRemaining <= 0) {
            // Payloads are handled in order. The first payload that yields a throwable, or whose
            // decide or error function throws, fails the whole command and stops the loop.
            boolean checkFastPath = true;
            List<T> finalResults = new ArrayList<>();
            for (ReplicatedPayload<T> payload : payloads) {
                Result<T> result = resultMap.get(payload);
                try {
                    T finalValue = null;
                    // decideFunction runs only when the payload has no recorded errors. Otherwise
                    // finalValue stays null and errorFunction decides.
                    if (result.getThrowables().isEmpty()) {
                        finalValue = decideFunction.apply(result.getResults());
                    }

                    if (finalValue != null) {
                        finalResults.add(finalValue);

                    } else {
                        // This also runs when decideFunction returned null with no errors, so
                        // errorFunction then gets an empty list.
                        Throwable throwable = errorFunction.apply(result.getThrowables());

                        // A null throwable adds nothing to finalResults, and the loop goes on.
                        // finalResults can then have fewer entries than payloads.
                        if (throwable != null) {
                            onException(throwable);
                            return;
                        }
                    }

                } catch (Throwable e) {
                    onException(e);
                    return;
                }

                // The fast path holds only if checkFastPathFunction accepts the results of every
                // payload.
                checkFastPath &= checkFastPathFunction.apply(result.getResults());
            }
            fastPath = checkFastPath;
            onValue(finalResults);
            return;
        }
    }

    /**
     * Takes the largest lower bound and the smallest upper bound. Example: (10, MAX) then (5, 8)
     * gives commit 10 and max 8. Since 8 < 10, both become 0. After that, any reply with a
     * positive commit timestamp crosses the window again, because the upper bound stays 0.
     */
    void updateTimestamp(long commitTimestamp, long maxCommitTimestamp) {
        this.commitTimestamp = Math.max(this.commitTimestamp, commitTimestamp);
        this.maxCommitTimestamp = Math.min(this.maxCommitTimestamp, maxCommitTimestamp);
        if (this.maxCommitTimestamp < this.commitTimestamp) {
            this.commitTimestamp = 0;
            this.maxCommitTimestamp = 0;
        }
    }

    @Override
    public void onValue(List<T> value) {
        setValue(value);
    }

    @Override
    public void onException(Throwable ex) {
        setException(ex);
    }


    /**
     * One message per target node. contents is null for a node that stores none of the payloads.
     */
    private static class TransactionMultiMessage<T> implements SingleMessage<List<T>> {
        private final List<? extends Content<T>> contents;
        private final PrepareMultiCommand command;
        private final Node node;

        TransactionMultiMessage(PrepareMultiCommand command,List<? extends Content<T>> contents, Node node) {
            this.contents = contents;
            this.node = node;
            this.command = command;
        }

        @Override
        public MethodID getMethodID() {
            return methodID;
        }

        @Override
        public void write(BytesOut output) {
            // Layout is the transaction id, an int count, then each payload's own encoding in
            // nodeMap order.
            Serializer.writeUUID(output, command.getTxnId());

            if (contents == null) {
                output.writeInt(0);
            } else {
                output.writeInt(contents.size());
                contents.forEach(payload -> payload.write(output));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<T> read(BytesIn input) throws Exception {
            // The reply starts with a commit timestamp, a presence byte, and an upper bound only
            // when that byte is positive. Otherwise the bound is unlimited.
            long commitTS = Deserializer.readLong(input);
            byte present = Deserializer.readByte(input);
            long maxCommitTS = Long.MAX_VALUE;
            if (present > 0) {
                maxCommitTS = Deserializer.readLong(input);
            }
            // The window is narrowed before the size check, so even a node without payloads, or a
            // rejected reply, updates it.
            command.updateTimestamp(commitTS, maxCommitTS);


            int size = input.readInt();
            List<T> response = new ArrayList<>();

            // The count is read, but no entries are consumed for a node that was sent nothing.
            if (contents == null) {

                return response;
            }
            // A reply with fewer entries than were sent cannot be paired with every payload, so it
            // is rejected.
            if (size < contents.size()) {
                throw new InputMismatchException("Return size smaller than sender size");
            }
            for (int i = 0; i < size; i++) {
                // Each entry is decoded by the payload that was sent at the same index.
                response.add(contents.get(i).read(input));
            }
            return response;
        }

        @Override
        public Node getNode(Cluster cluster) {
            return node;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("TXN{");
            sb.append("id=" + command.getTxnId());
            sb.append(",contents=").append(contents);
            sb.append('}');
            return sb.toString();
        }
    }
}
