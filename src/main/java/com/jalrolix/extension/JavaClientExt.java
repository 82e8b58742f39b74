/*
 * Implements the extended client by building request messages and handing them to the inherited
 * JavaClient transport. For increase, write and alternativeWrite, arguments and cluster state are
 * validated first, and a ClientException becomes a failed Future instead of being thrown. increase
 * is sent as a ReplicatedRequest sized by the reactors' majority, while the other writes go
 * through sendSingle. batch starts one select per key and collects the results, so a missing key
 * shows up as a null entry instead of an error.
 */
package com.jalrolix.extension;

import com.jalrolix.extension.imdb.common.FieldExt;
import com.jalrolix.extension.imdb.request.AddToListMessage;
import com.jalrolix.extension.imdb.request.AlternativeWriteMessage;
import com.jalrolix.extension.imdb.request.IncrementMessage;
import com.jalrolix.extension.imdb.request.RemoveInListMessage;
import com.jalrolix.extension.imdb.request.VersatileOperationMessage;
import com.jalrolix.extension.imdb.validator.InputValidatorExt;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.JavaClient;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.core.ReplicatedRequest;
import com.jalrolix.imdb.validator.StateValidator;

import io.trane.future.Future;

import java.util.ArrayList;
import java.util.List;

public class JavaClientExt extends JavaClient implements IMDBClientExt {

    /**
     * Uses a default ClientConfig and a single Host built from the given file name.
     */
    public JavaClientExt(String fileName) throws ClientException {
        super(new ClientConfig(), new Host(fileName));
    }

    public JavaClientExt(String hostName, ClientConfig cfg) throws ClientException {
        super(hostName, cfg);
    }

    public JavaClientExt(String address, int port) throws ClientException {
        super(new ClientConfig(), new Host(address, port));
    }

    public JavaClientExt(ClientConfig cfg, String address, int port) throws ClientException {
        super(cfg, new Host(address, port));
    }

    /**
     * The varargs hosts go straight to the base client with the given config.
     */
    public JavaClientExt(ClientConfig cfg, Host... addresses) throws ClientException {
        super(cfg, addresses);
    }

    public Future<Long> increase(String tableName, String key, String fieldName, long incValue) {
        // Both checks run before any message is built, so bad input or an unusable cluster gives
        // an already-failed Future and nothing is sent.
        try {
            InputValidatorExt.validateIncreaseAPI(tableName, key, fieldName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // The majority count is read from the reactors when the message is created and is carried
        // inside it.
        IncrementMessage incrementMessage = new IncrementMessage(tableName, key, fieldName, incValue, reactors.countMajority());
        // A token is acquired for each request, and decideFinalResult is handed over as the
        // function that reduces the replica replies to one Long.
        ReplicatedRequest<Long> command =
                new ReplicatedRequest<>(reactors.acquireToken(), incrementMessage, incrementMessage::decideFinalResult);
        return command.send();
    }

    public Future<Void> write(String tableName, String key, List<FieldExt> fieldExtList) {
        try {
            InputValidatorExt.validateWrite(tableName, key, fieldExtList);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // Each FieldExt carries its own operation type, so one message can combine different
        // operations on several fields of the same key.
        VersatileOperationMessage mathOperationMessage = new VersatileOperationMessage(tableName, key, fieldExtList);
        return sendSingle(mathOperationMessage);
    }


    public Future<Void> alternativeWrite(String tableName, String key, long version, List<FieldExt> fieldExtList, List<Field> defaultFieldList) {
        try {
            InputValidatorExt.validateAlternativeWrite(tableName, key, fieldExtList, defaultFieldList);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // The version is forwarded unchanged; defaultFieldList was validated together with
        // fieldExtList above.
        AlternativeWriteMessage alternativeWriteMessage = new AlternativeWriteMessage(tableName, key, version, fieldExtList, defaultFieldList);
        return sendSingle(alternativeWriteMessage);
    }


    public Future<List<Record>> batch(String tableName, List<String> keyList, List<String> fieldNameList) {
        List<Future<Record>> futureList = new ArrayList<>();
        // Every select is started before any result is awaited, so the per-key reads run
        // concurrently.
        for (String key : keyList) {
            futureList.add(
                    select(tableName, key, fieldNameList).rescue((cause) -> {
                        // A KEY_NOT_EXIST failure becomes a null record so one missing key does
                        // not fail the batch; any other error fails the collected Future.
                        if (cause instanceof ClientException &&
                                    ((ClientException) cause).getErrorCode() == ErrorCode.KEY_NOT_EXIST) {
                            return Future.value(null);
                        }
                        return Future.exception(cause);
                    })
            );
        }
        // collect keeps the order of the key list, e.g. keys [a, b] with b missing yield [recordA,
        // null].
        return Future.collect(futureList).rescue(Future::exception);
    }

    @Override
    public Future<Void> addToList(String tableName, String key, String fieldName, List<Long> values) {
        // No validator call is made here before the message is sent.
        AddToListMessage addToListMessage = new AddToListMessage(tableName, key, fieldName, values);
        return sendSingle(addToListMessage);
    }

    @Override
    public Future<Void> removeInList(String tableName, String key, String fieldName, List<Long> values) {
        RemoveInListMessage removeInListMessage = new RemoveInListMessage(tableName, key, fieldName, values);
        return sendSingle(removeInListMessage);
    }

}
