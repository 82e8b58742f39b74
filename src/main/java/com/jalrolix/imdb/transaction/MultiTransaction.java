/*
 * Runs a client-side transaction in which writes go only into a local cache, and reads are served
 * from that cache, fetching missing or null-valued fields from the servers. Commit or abort may
 * run once, guarded by commitCalled. Commit first waits on waitingPromise until every operation
 * counted by addPendingOperation finishes. It then verifies the cached writes and either ends
 * read-only or failed transactions, sending an abort only to nodes read from, or sends one fast
 * prepare to the leader on a one-node cluster, or runs a majority-voted prepare round with
 * wait-die retries followed by a commit or abort.
 */
package com.jalrolix.imdb.transaction;

import com.jalrolix.common.util.LambdaUtil;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.Transaction;
import com.jalrolix.imdb.cache.IMDBLocalCache;
import com.jalrolix.imdb.cache.LocalCache;
import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReactorManager;
import com.jalrolix.imdb.core.Token;
import com.jalrolix.imdb.request.SelectMessage;
import com.jalrolix.imdb.request.SelectResponse;
import com.jalrolix.imdb.util.JsonUtil;
import com.jalrolix.imdb.util.Util;
import com.jalrolix.imdb.validator.InputValidator;
import com.jalrolix.imdb.validator.StateValidator;

import io.trane.future.Future;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

/**
 * Khi Client bắt đầu một transaction, một MultiTransaction sẽ được tạo.
 * Các thao tác insert, delete, update ... chỉ được thực hiện tại cache ở Client
 * Tất cả các thay đổi sẽ được ghi xuống Cluster Node trong pha commit. Nếu bất kỳ một điều kiện xảy ra xung đột nào
 * xảy ra thì cả transaction đó sẽ được abort
 */
public class MultiTransaction implements Transaction, Closeable {
    private final ReactorManager reactors;
    /**
     * High 64 bits are the host ID and low 64 bits the shared counter; e.g. host 7 and counter 42
     * give new UUID(7, 42).
     */
    private final UUID txnId;
    /**
     * Number of agreeing replies that a read result or prepare result needs, taken once from the
     * reactor manager.
     */
    private final int majority;
    /**
     * Minimum number of NO_ERROR prepare replies for checkFastPathWriteOp to choose the fast path.
     */
    private final int fastPathThreshold;
    /**
     * Request timeout; a third of it is also added to the prepare delay on each wait-die retry.
     */
    private final long timeout;
    private final IMDBLocalCache cache;
    /**
     * Gives each read and write operation an increasing sequence number, starting at 1.
     */
    private final AtomicInteger opCounter;
    /**
     * Counts operations still in flight; commit continues only after this promise completes.
     */
    private final CountDownPromise waitingPromise;
    /**
     * Set by the first sendCommit; once it holds a failure, later sendCommit calls send no further
     * message.
     */
    private Throwable finalException;
    /**
     * Static, so transactions created in the same JVM get distinct low UUID halves.
     */
    private static final AtomicLong counter = new AtomicLong();
    /**
     * Flipped by the first commit or abort; any later call to either returns
     * TRANSACTION_STATE_INVALID.
     */
    private final AtomicBoolean commitCalled;
    /**
     * Per-thread flag: while it is set on the calling thread, isCommitted reports false, so
     * operations issued from that thread are still accepted after commit has been called.
     */
    private static final ThreadLocal<Boolean> localInTransaction = ThreadLocal.withInitial(() -> false);

    public MultiTransaction(final ReactorManager reactors, final ClientConfig config) {
        this.reactors = reactors;

        txnId = new UUID(config.getHostID(), counter.incrementAndGet());
        timeout = config.timeout;
        majority = reactors.countMajority();
        fastPathThreshold = reactors.countFastPathThreshold();
        cache = new LocalCache();
        opCounter = new AtomicInteger();
        waitingPromise = new CountDownPromise();
        commitCalled = new AtomicBoolean(false);
        finalException = null;
    }

    private boolean isCommitted() {
        return commitCalled.get() && !localInTransaction.get();
    }

    UUID getTxnId() {
        return txnId;
    }

    @Override
    public void close() throws IOException {
        // The future returned by abort is dropped, so a failed abort, such as one after commit,
        // does not throw here.
        abort();
    }

    /**
     * Each increase must be matched by finishOperation or decreasePendingOperation, or the wait in
     * commit never completes.
     */
    void addPendingOperation() {
        waitingPromise.increaseCount();
    }

    void setInTransaction() {
        localInTransaction.set(true);
    }

    void finishOperation() {
        localInTransaction.set(false);
        // Passes whether commit was already called, so the last operation to finish completes the
        // promise that commit is waiting on.
        waitingPromise.countDown(commitCalled.get());
    }

    void decreasePendingOperation() {
        waitingPromise.countDown(commitCalled.get());
    }

    /**
     * Failures, including validation errors, come back as a failed future rather than being
     * thrown.
     */
    @Override
    public Future<Record> select(final String tableName, final String key, final List<String> fieldNameList) {
        try {
            StateValidator.validateTxnCommitStatus(isCommitted());
            StateValidator.validateClusterState(reactors);
            InputValidator.validateSelectOrDelete(tableName, key, fieldNameList);

            // A null result means the key is not cached; a non-null list may still hold fields
            // whose value is null, and those are read from the server.
            List<Field> result = cache.select(tableName, key, fieldNameList);
            if (result != null) {
                List<Field> nullValueFields = Util.filterNullValueFieldList(result);
                if (nullValueFields == null || nullValueFields.isEmpty()) {
                    return Future.value(new Record(result));
                }

                // Only the null-valued fields are fetched; e.g. asking for a, b, c with a cached
                // and b, c null reads b and c, caches them, then adds a back before building the
                // record with the requested names.
                ReadOperation operation = ReadOperation.create(opCounter.incrementAndGet(), tableName, key,
                        nullValueFields);
                Future<Record> recordFuture = selectFromServer(operation)
                        .map(response -> {
                            List<Field> fields = response.getRecord().getValue();
                            cache.updateSelectedValues(tableName, key, fields);
                            fields.addAll(Util.filterHasValueFieldList(result));
                            return new Record(fieldNameList, fields);
                        });
                return new TransactionFuture<>(recordFuture, this);
            }

            // Cache miss: all requested fields are read from the server, and the returned values
            // are stored in the cache.
            ReadOperation operation = new ReadOperation(opCounter.incrementAndGet(), tableName, key, fieldNameList);
            Future<Record> recordFuture = selectFromServer(operation)
                    .map(response -> {
                        Record record = response.getRecord();
                        cache.updateSelectedValues(tableName, key, record.getValue());
                        return record;
                    });
            return new TransactionFuture<>(recordFuture, this);
        } catch (Exception ex) {
            return Future.exception(ex);
        }
    }

    /**
     * The operation is recorded in the cache before sending, so later verification and commit
     * routing see it even if the read fails; a failure is also stored on that operation. The
     * command itself is returned as the future.
     */
    private Future<SelectResponse> selectFromServer(final ReadOperation operation) {
        cache.addServerReadOp(operation);
        ReadCommand<SelectResponse> command = new ReadCommand<>(txnId, reactors.acquireToken(), operation,
                this::decideReadResult);
        command.send()
                .onFailure(t -> cache.storeServerErrorOfReadOp(operation, (ClientException) t));
        return command;
    }

    private SelectResponse decideReadResult(final List<SelectResponse> results) {
        return SelectMessage.getSelectFinalResult(results, majority);
    }

    /**
     * Only the field names from the JSON are used; a parse error returns a failed future.
     */
    @Override
    public Future<Record> select(final String tableName, final String key, final String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return select(tableName, key, Util.convertToFieldNameList(fields));
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    /**
     * Writes are validated and applied only to the local cache, and nothing reaches the servers
     * until commit; errors are thrown rather than returned.
     */
    @Override
    public void insert(final String tableName, final String key, final List<Field> fields) throws ClientException {
        StateValidator.validateTxnCommitStatus(isCommitted());
        StateValidator.validateClusterState(reactors);
        InputValidator.validateInsert(tableName, key, fields);
        WriteOperation writeOp = new WriteOperation(opCounter.incrementAndGet(), OperationType.INSERT, tableName,
                key, fields);
        cache.insert(writeOp);
    }

    @Override
    public void insert(final String tableName, final String key, final String jsonData) throws
            ClientException {
        List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
        insert(tableName, key, fields);
    }

    @Override
    public void delete(final String tableName, final String key, final List<String> fieldNameList) throws
            ClientException {
        StateValidator.validateTxnCommitStatus(isCommitted());
        StateValidator.validateClusterState(reactors);
        InputValidator.validateSelectOrDelete(tableName, key, fieldNameList);
        WriteOperation writeOp =
                WriteOperation.createDeleteOperation(opCounter.incrementAndGet(), tableName, key, fieldNameList);
        cache.delete(writeOp);
    }

    @Override
    public void delete(final String tableName, final String key, final String jsonData) throws
            ClientException {
        List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
        delete(tableName, key, Util.convertToFieldNameList(fields));
    }

    @Override
    public void update(final String tableName, final String key, final List<Field> fields) throws ClientException {
        StateValidator.validateTxnCommitStatus(isCommitted());
        StateValidator.validateClusterState(reactors);
        InputValidator.validateUpdate(tableName, key, fields);

        WriteOperation writeOp = new WriteOperation(opCounter.incrementAndGet(), OperationType.UPDATE,
                tableName, key, fields);
        cache.update(writeOp);
    }

    @Override
    public void update(final String tableName, final String key, final String jsonData) throws ClientException {
        List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
        update(tableName, key, fields);
    }

    @Override
    public void upsert(final String tableName, final String key, final List<Field> fields) throws ClientException {
        StateValidator.validateTxnCommitStatus(isCommitted());
        StateValidator.validateClusterState(reactors);
        InputValidator.validateUpdate(tableName, key, fields);

        WriteOperation writeOp = new WriteOperation(opCounter.incrementAndGet(), OperationType.UPSERT,
                tableName, key, fields);
        cache.upsert(writeOp);
    }

    @Override
    public void upsert(final String tableName, final String key, final String jsonData) throws ClientException {
        List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
        upsert(tableName, key, fields);
    }

    /**
     * Picks the first ClientException whose code is not TRANSACTION_WAIT_DIE, or else the first
     * error; e.g. [WAIT_DIE, CONFLICTED] gives CONFLICTED, while [WAIT_DIE, WAIT_DIE] gives the
     * first WAIT_DIE, which tryCommit then retries.
     */
    private Throwable decideError(final List<Throwable> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        for (Throwable ex : values) {
            if (ex instanceof ClientException) {
                ErrorCode errorCode = ((ClientException) ex).getErrorCode();
                if (errorCode != ErrorCode.TRANSACTION_WAIT_DIE) {
                    return ex;
                }
            }
        }
        return values.get(0);
    }

    /**
     * Each non-NO_ERROR reply becomes a ClientException. With majority 2, [ERR, ERR] throws the
     * chosen error, [OK, OK] returns NO_ERROR, and [OK, ERR] returns null because neither side has
     * reached the majority.
     */
    private WriteResult decideWriteResult(final List<WriteResult> values) throws Throwable {
        List<Throwable> errorList = values.stream()
                .filter(writeResult -> writeResult.getErrorCode() != ErrorCode.NO_ERROR)
                .map(writeResult -> new ClientException(writeResult.getErrorCode()))
                .collect(Collectors.toList());

        if (errorList.size() >= majority) {
            throw decideError(errorList);
        }

        return values.size() - errorList.size() >= majority ? new WriteResult(ErrorCode.NO_ERROR) : null;
    }

    /**
     * True when the NO_ERROR replies reach the fast-path threshold; e.g. threshold 3 with [OK, OK,
     * ERR] gives false.
     */
    private boolean checkFastPathWriteOp(final List<WriteResult> values) {
        return Collections.frequency(values.stream()
                .map(WriteResult::getErrorCode)
                .collect(Collectors.toList()), ErrorCode.NO_ERROR) >= fastPathThreshold;
    }

    /**
     * Chạy phase 2 commit, yêu cầu commit đến Leader hoặc từng Node trong Leaderless
     *
     * @return kết quả commit
     */
    @Override
    public Future<Void> commit() {
        if (!commitCalled.compareAndSet(false, true)) {
            return Future.exception(new ClientException(ErrorCode.TRANSACTION_STATE_INVALID));
        }
        // finish completes at once when no operation is pending, and otherwise when the last
        // pending one counts down.
        return waitingPromise.finish()
                .flatMap(aVoid -> {
                    try {
                        StateValidator.validateClusterState(reactors);
                    } catch (ClientException cex) {
                        return Future.exception(cex);
                    }

                    List<WriteOperation> writeOps = cache.getWriteOpList();
                    // A non-null result means the transaction ends here, because verification
                    // failed or there are no writes.
                    Future<Void> selectOnlyFuture = handleSelectOnly(writeOps);
                    if (selectOnlyFuture != null) {
                        return selectOnlyFuture;
                    }

                    // On a one-node cluster, the whole write set is prepared in one leader request
                    // with no separate commit message.
                    if (reactors.getNodeSize() == 1) {
                        return handleFastPrepare();
                    }

                    Token token = reactors.acquireToken();
                    return tryCommit(token, 0);
                });
    }

    private Future<Void> handleFastPrepare() {
        FastPrepareCommand command = new FastPrepareCommand(reactors.acquireToken(), txnId, cache.getWriteOpList(),
                timeout);
        // Both outcomes pass through transformCommit, so success gives VOID and a failure keeps
        // its exception.
        return command.send()
                .flatMap(avoid -> transformCommit(null))
                .rescue(this::transformCommit);
    }

    /**
     * Abort transaction
     *
     * @return kết quả commit
     */
    @Override
    public Future<Void> abort() {
        // Abort sends nothing about writes, since they live only in the cache. A message goes out
        // only when handleSelectOnly finds server reads together with either failed verification
        // or no writes; otherwise VOID is returned.
        if (!commitCalled.compareAndSet(false, true)) {
            return Future.exception(new ClientException(ErrorCode.TRANSACTION_STATE_INVALID));
        }

        try {
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        Future<Void> selectOnlyFuture = handleSelectOnly(cache.getWriteOpList());
        return selectOnlyFuture != null ? selectOnlyFuture : Future.VOID;
    }

    private Future<Void> handleSelectOnly(final List<WriteOperation> writeOps) {
        boolean isSelectFromServer = cache.getServerReadOps().size() > 0;
        try {
            cache.verifyWriteOps(writeOps);
        } catch (ClientException ex) {
            if (isSelectFromServer) {
                // A dummy ClientException forces an abort status to the nodes read from, over the
                // fast path. Its failed future is then rescued into the verification error here,
                // or into VOID below when there were simply no writes.
                return sendCommit(reactors.acquireToken(), new ClientException(), 0, true)
                        .rescue(throwable -> Future.exception(ex));
            } else {
                return Future.exception(ex);
            }
        }

        if (writeOps.size() == 0) {
            return isSelectFromServer ? sendCommit(reactors.acquireToken(), new ClientException(), 0, true)
                    .rescue(throwable -> Future.VOID) : Future.VOID;
        }

        // null tells the caller that writes exist and passed verification.
        return null;
    }

    private Future<Void> sendCommit(final Token token, final Throwable throwable, final long commitTimestamp,
                                    final boolean isFastPath) {
        // A failure decision has already gone out, so only the result is mapped.
        if (finalException != null) {
            return transformCommit(throwable);
        }

        finalException = throwable;
        // A null throwable means commit; anything else means abort.
        CommitStatus status = throwable == null ? CommitStatus.TXN_COMMIT : CommitStatus.TXN_ABORT;
        if (isFastPath) {
            // Fast path: the commit is fired without waiting, and the result is decided locally
            // from throwable.
            new FastCommitCommand<>(this, token, status, commitTimestamp).send();
            return transformCommit(throwable);
        } else {
            // Slow path waits for the commit replies; after they succeed, an abort still completes
            // with the original failure.
            return new CommitCommand(this, token, status, commitTimestamp).send()
                    .flatMap(aVoid -> transformCommit(throwable))
                    .rescue(this::transformCommit);
        }
    }

    private Future<Void> tryCommit(final Token token, final long delayMS) {
        Function<List<WriteResult>, WriteResult> decideFunction = LambdaUtil.rethrowFunction(this::decideWriteResult);
        Function<List<WriteResult>, Boolean> checkFastPathFunction = LambdaUtil.rethrowFunction(this::checkFastPathWriteOp);
        PrepareMultiCommand<WriteResult> command = new PrepareMultiCommand<>(token, this,
                cache.getWriteOpList(), decideFunction, this::decideError, checkFastPathFunction, delayMS, timeout);
        return command.send()
                .flatMap(t -> {
                    long commitTimestamp = command.getCommitTimestamp();
                    // Timestamp 0 is treated as a conflict; this failure also falls into the
                    // rescue below, which sends an abort.
                    if (commitTimestamp == 0) {
                        return Future.exception(new ClientException(ErrorCode.TRANSACTION_CONFLICTED));
                    }

                    return sendCommit(token, null, commitTimestamp, command.isFastPath());
                }).rescue(throwable -> {
                    if (throwable instanceof ClientException) {
                        ErrorCode errorCode = ((ClientException) throwable).getErrorCode();
                        // Wait-die retries reuse the same token and add timeout/3 to the delay
                        // each time; e.g. timeout 3000 gives delays 0, 1000, 2000.
                        if (errorCode == ErrorCode.TRANSACTION_WAIT_DIE) {
                            Logger.debug("Wait die, retry {}", txnId);
                            return tryCommit(token, delayMS + timeout / 3);
                        }
                    }

                    // Any other failure becomes an abort, sent on the fast path when the prepare
                    // chose it.
                    return sendCommit(token, throwable, 0, command.isFastPath());
                });
    }

    private Future<Void> transformCommit(final Throwable throwable) {
        if (throwable == null) {
            return Future.VOID;
        }

        return Future.exception(throwable);
    }

    /**
     * Union of the nodes holding keys read from the server and keys written; the HashSet removes
     * duplicates and does not keep order. CommitMessage uses this list to address every touched
     * node.
     */
    List<Node> getAllNodes(final Cluster cluster) {
        List<Node> nodes = getAllReadNodes(cluster);
        nodes.addAll(getAllWriteNodes(cluster));
        return new ArrayList<>(new HashSet<>(nodes));
    }

    private List<Node> getAllWriteNodes(final Cluster cluster) {
        List<Node> nodes = new ArrayList<>();
        cache.getWriteOpList().forEach(wo ->
                cluster.getNodes(wo.getKey())
                        .forEach(node -> {
                            if (!nodes.contains(node)) {
                                nodes.add(node);
                            }
                        })
        );
        return nodes;
    }

    private List<Node> getAllReadNodes(final Cluster cluster) {
        List<Node> nodes = new ArrayList<>();
        cache.getServerReadOps().forEach(op ->
                cluster.getNodes(op.getKey())
                        .forEach(node -> {
                            if (!nodes.contains(node)) {
                                nodes.add(node);
                            }
                        })
        );
        return nodes;
    }
}
