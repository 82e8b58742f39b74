/*
 * Implements the client API by turning each call into a message and sending it through one shared
 * ReactorManager, with every operation returning a Future. Most operations first check their
 * arguments with InputValidator and then the cluster with StateValidator, and turn a
 * ClientException into a failed Future instead of throwing it. Table, index, echo and security
 * calls go out as single requests. Row writes go out as replicated void requests, and select goes
 * out as a replicated request that needs a majority. Scans and transactions are handed the reactor
 * manager, and scans also get this client.
 */
package com.jalrolix.imdb;

import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Filter;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.common.KeyRecord;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.common.RecordSet;
import com.jalrolix.imdb.common.ValueType;
import com.jalrolix.imdb.core.MultiRecordRequest;
import com.jalrolix.imdb.core.ReactorManager;
import com.jalrolix.imdb.core.ReplicatedMessage;
import com.jalrolix.imdb.core.ReplicatedRequest;
import com.jalrolix.imdb.core.ScanMessage;
import com.jalrolix.imdb.core.SingleMessage;
import com.jalrolix.imdb.core.SingleRequest;
import com.jalrolix.imdb.core.Token;
import com.jalrolix.imdb.core.VoidReplicatedRequest;
import com.jalrolix.imdb.core.security.ChangePasswordMessage;
import com.jalrolix.imdb.core.security.CreateRoleMessage;
import com.jalrolix.imdb.core.security.CreateUserMessage;
import com.jalrolix.imdb.core.security.DeleteRoleMessage;
import com.jalrolix.imdb.core.security.DeleteUserMessage;
import com.jalrolix.imdb.core.security.GrantMessage;
import com.jalrolix.imdb.core.security.ReadRoleMessage;
import com.jalrolix.imdb.core.security.ReadUserMessage;
import com.jalrolix.imdb.core.security.RevokeAllRoleMessage;
import com.jalrolix.imdb.core.security.RevokeMessage;
import com.jalrolix.imdb.core.security.Role;
import com.jalrolix.imdb.core.security.UpdateRoleMessage;
import com.jalrolix.imdb.core.security.UpdateUserMessage;
import com.jalrolix.imdb.core.security.User;
import com.jalrolix.imdb.request.CreateIndexMessage;
import com.jalrolix.imdb.request.CreateTableMessage;
import com.jalrolix.imdb.request.DeleteMessage;
import com.jalrolix.imdb.request.DropIndexMessage;
import com.jalrolix.imdb.request.DropTableMessage;
import com.jalrolix.imdb.request.EchoMessage;
import com.jalrolix.imdb.request.InsertMessage;
import com.jalrolix.imdb.request.ReplaceMessage;
import com.jalrolix.imdb.request.SelectMessage;
import com.jalrolix.imdb.request.SelectResponse;
import com.jalrolix.imdb.request.UpdateMessage;
import com.jalrolix.imdb.request.UpsertMessage;
import com.jalrolix.imdb.secondaryindex.ResultSet;
import com.jalrolix.imdb.secondaryindex.ScanPolicy;
import com.jalrolix.imdb.secondaryindex.ScanSession;
import com.jalrolix.imdb.throttle.Throttler;
import com.jalrolix.imdb.transaction.MultiTransaction;
import com.jalrolix.imdb.util.JsonUtil;
import com.jalrolix.imdb.util.Util;
import com.jalrolix.imdb.validator.InputValidator;
import com.jalrolix.imdb.validator.StateValidator;

import io.trane.future.Future;

import java.util.List;
import java.util.function.BiConsumer;

import org.pmw.tinylog.Configurator;

public class CoordinatorClient implements IMDBClient {
    /**
     * Kept after construction only for beginTransaction, which hands it to each new
     * MultiTransaction.
     */
    protected final ClientConfig config;
    /**
     * The one manager shared by every request: tokens are taken from it, the cluster-state checks
     * inspect it, and scan sessions, stream scans and transactions receive it directly.
     */
    protected final ReactorManager reactors;

    /**
     * Parses the URL into a single Host and uses a default ClientConfig.
     */
    public CoordinatorClient(String url) throws ClientException {
        this(new ClientConfig(), new Host(url));
    }

    public CoordinatorClient(String url, ClientConfig config) throws ClientException {
        this(config, new Host(url));
    }

    public CoordinatorClient(String hostname, int port) throws ClientException {
        this(new ClientConfig(), new Host(hostname, port));
    }

    public CoordinatorClient(ClientConfig config, String hostname, int port) throws ClientException {
        this(config, new Host(hostname, port));
    }

    /**
     * All other constructors end here. Logging is configured first, then the config is stored, and
     * finally the ReactorManager is built from the hosts and a token throttler derived from the
     * same config. A ClientException from Host or ReactorManager aborts construction.
     */
    public CoordinatorClient(ClientConfig config, Host... hosts) throws ClientException {
        applyLogLevel();

        this.config = config;

        this.reactors =
                new ReactorManager(config, hosts, newTokenThrottler(config));
    }

    /**
     * Configures tinylog through its global Configurator, so each new client reapplies this
     * pattern and Configuration.LOG_LEVEL for the whole process and replaces any logging setup
     * already active.
     */
    private void applyLogLevel() {
        Configurator.currentConfig()
                .formatPattern("{date:HH:mm:ss} [{level}][{thread}] {method}: {message}")
                .level(Configuration.LOG_LEVEL)
                .activate();
    }

    /**
     * The token pool size is asyncThreshold times concurrencyLevel; for example, 100 and 4 give
     * 400 tokens. Configuration.THROTTLER_BLOCK chooses the blocking variant or the MPMC one, and
     * both get the same size.
     */
    private Throttler<Token> newTokenThrottler(ClientConfig config) {
        int tokenSize = config.asyncThreshold * config.concurrencyLevel;
        return Configuration.THROTTLER_BLOCK ?
                Throttler.newBlockingThrottler(tokenSize) :
                        Throttler.newMPMCThrotter(tokenSize);
    }

    /**
     * Has no arguments to validate, so only the cluster state is checked; the echoed value comes
     * back through the single request's Future.
     */
    @Override
    public Future<Long> echo(long msg) {
        // Any ClientException from validation is returned as a failed Future, so callers see
        // errors only through the Future. The same try/catch opens most operations below.
        try {
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        EchoMessage echoMessage = new EchoMessage(msg);
        return sendSingle(echoMessage);
    }

    @Override
    public Future<Void> createTable(String tableName) {
        try {
            InputValidator.validateCreateOrDropTable(tableName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        CreateTableMessage message = new CreateTableMessage(tableName);
        return sendSingle(message);
    }

    @Override
    public Future<Void> dropTable(String tableName) {
        try {
            InputValidator.validateCreateOrDropTable(tableName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        DropTableMessage message = new DropTableMessage(tableName);
        return sendSingle(message);
    }

    @Override
    public Future<Record> select(String tableName, String key, List<String> fieldNameList) {
        try {
            InputValidator.validateSelectOrDelete(tableName, key, fieldNameList);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        // The majority count is read from the reactors at call time, so it reflects the current
        // membership and is not cached.
        SelectMessage selectMessage =
                new SelectMessage(tableName, key, fieldNameList, reactors.countMajority());

        // decideFinalResult is the callback that merges the replicas' SelectResponses into one,
        // and map then extracts its Record.
        ReplicatedRequest<SelectResponse> request =
                new ReplicatedRequest<>(reactors.acquireToken(),
                        selectMessage,
                        selectMessage::decideFinalResult);
        return request.send()
                .map(SelectResponse::getRecord);
    }

    @Override
    public Future<Record> select(String tableName, String key, String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return select(tableName, key, Util.convertToFieldNameList(fields));
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<RecordSet> streamScan(Filter filter, List<String> fieldNameList, BiConsumer<String, Record> recordHandler) {
        // As in JavaClient, no validation step: one child request per node of cluster 0.
        ScanMessage scanMessage = new ScanMessage(filter, fieldNameList, recordHandler);
        // No token is acquired here, unlike the single and replicated paths; the request gets the
        // whole reactor manager.
        MultiRecordRequest request = new MultiRecordRequest(reactors, scanMessage);
        return request.send();
    }

    @Override
    public Future<ResultSet<KeyRecord>> scan(Filter filter, List<String> fieldNameList,
                                             BiConsumer<String, Record> recordHandler,
                                             boolean accumulate, int maxRecord) {
        try {
            InputValidator.validateScanWithLongRange(filter, fieldNameList, accumulate, maxRecord);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // A fresh policy per call means one scan's accumulate and page size never affect another.
        ScanPolicy scanPolicy = new ScanPolicy();
        scanPolicy.setAccumulate(accumulate);
        scanPolicy.setMaxRecordEachTime(maxRecord);
        // The session gets both this client and the reactor manager along with the caller's
        // filter, fields and handler.
        ScanSession scanSession = new ScanSession(this, reactors, filter, fieldNameList, recordHandler, scanPolicy);
        return scanSession.send();
    }

    @Override
    public Future<ResultSet<KeyRecord>> scan(Filter filter, List<String> fieldNameList,
                                             BiConsumer<String, Record> recordHandler, boolean accumulate) {
        return scan(filter, fieldNameList, recordHandler, accumulate, new ScanPolicy().getMaxRecordEachTime());
    }

    @Override
    public Future<Void> createIndex(String tableName, String fieldName, ValueType valueType) {
        try {
            InputValidator.validateCreateOrDropIndex(tableName, fieldName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        // Indexes are the cluster's, so they go out as single requests like createTable.
        CreateIndexMessage message = new CreateIndexMessage(tableName, fieldName, valueType);
        return sendSingle(message);
    }

    @Override
    public Future<Void> dropIndex(String tableName, String fieldName) {
        try {
            InputValidator.validateCreateOrDropIndex(tableName, fieldName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        DropIndexMessage message = new DropIndexMessage(tableName, fieldName);
        return sendSingle(message);
    }

    @Override
    public Future<Void> insert(String tableName, String key, List<Field> fields) {
        try {
            InputValidator.validateInsert(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        InsertMessage message =
                new InsertMessage(tableName, key, fields);

        return sendReplicatedVoid(message);
    }

    @Override
    public Future<Void> insert(String tableName, String key, String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return insert(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> update(String tableName, String key, List<Field> fields) {
        try {
            InputValidator.validateUpdate(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        UpdateMessage message =
                new UpdateMessage(tableName, key, fields);

        return sendReplicatedVoid(message);
    }

    @Override
    public Future<Void> update(String tableName, String key, String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return update(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> replace(String tableName, String key, List<Field> fields) {
        try {
            InputValidator.validateInsert(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        ReplaceMessage message =
                new ReplaceMessage(tableName, key, fields);
        return sendReplicatedVoid(message);
    }

    @Override
    public Future<Void> replace(String tableName, String key, String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return replace(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> upsert(String tableName, String key, String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return upsert(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> upsert(String tableName, String key, List<Field> fields) {
        try {
            InputValidator.validateUpdate(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        UpsertMessage message =
                new UpsertMessage(tableName, key, fields);

        return sendReplicatedVoid(message);
    }

    @Override
    public Future<Void> delete(String tableName, String key, List<String> fieldNameList) {
        try {
            InputValidator.validateSelectOrDelete(tableName, key, fieldNameList);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        DeleteMessage message =
                new DeleteMessage(tableName, key, fieldNameList);

        return sendReplicatedVoid(message);
    }

    @Override
    public Future<Void> delete(String tableName, String key, String jsonData) {
        try {
            List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return delete(tableName, key, Util.convertToFieldNameList(fields));
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Transaction beginTransaction() {
        return new MultiTransaction(reactors, config);
    }

    @Override
    public Future<Void> changePassword(String username, byte[] newPassword) {
        try {
            InputValidator.validateKey(username);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        ChangePasswordMessage message = new ChangePasswordMessage(username, newPassword);
        return sendSingle(message);
    }

    @Override
    public Future<User> readUser(String username) {
        try {
            InputValidator.validateKey(username);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        ReadUserMessage message = new ReadUserMessage(username);
        // The reply is resolved to a User by looking it up under the requested username.
        return sendSingle(message).map(readUserResponse -> readUserResponse.getUser(username));
    }

    @Override
    public Future<Void> createUser(String username, byte[] password, List<String> roleNameList) {
        try {
            InputValidator.validateKey(username);
            // Stops at the first invalid role name. A null list throws a NullPointerException
            // here, and that exception is not caught, so it is thrown rather than returned as a
            // failed Future.
            roleNameList.forEach(InputValidator::validateKey);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        CreateUserMessage message = new CreateUserMessage(username, password, roleNameList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> updateUser(String username, List<String> roleNameList) {
        try {
            InputValidator.validateKey(username);
            roleNameList.forEach(InputValidator::validateKey);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        UpdateUserMessage message = new UpdateUserMessage(username, roleNameList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> deleteUser(String username) {
        try {
            InputValidator.validateKey(username);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        DeleteUserMessage message = new DeleteUserMessage(username);
        return sendSingle(message);
    }

    @Override
    public Future<Role> readRole(String rolename) {
        try {
            InputValidator.validateKey(rolename);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        ReadRoleMessage message = new ReadRoleMessage(rolename);
        // The Role is built from the requested name plus the privileges in the reply.
        return sendSingle(message).map(readRoleResponse -> new Role(rolename, readRoleResponse.getPrivileges()));
    }

    @Override
    public Future<Void> createRole(String roleName, List<String> privilegeList) {
        try {
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        CreateRoleMessage message = new CreateRoleMessage(roleName, privilegeList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> updateRole(String roleName, List<String> privilegeList) {
        try {
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        UpdateRoleMessage message = new UpdateRoleMessage(roleName, privilegeList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> deleteRole(String rolename) {
        try {
            InputValidator.validateKey(rolename);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        DeleteRoleMessage message = new DeleteRoleMessage(rolename);
        return sendSingle(message);
    }

    @Override
    public Future<Void> revokeAllRole(String rolename) {
        try {
            InputValidator.validateKey(rolename);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        RevokeAllRoleMessage message = new RevokeAllRoleMessage(rolename);
        return sendSingle(message);
    }

    @Override
    public Future<Void> grant(String roleName, String privilege, String resource) {
        try {
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        GrantMessage message = new GrantMessage(roleName, privilege, resource);
        return sendSingle(message).voided();
    }

    @Override
    public Future<Void> revoke(String roleName, String privilege, String resource) {
        try {
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }

        RevokeMessage message = new RevokeMessage(roleName, privilege, resource);
        return sendSingle(message).voided();
    }

    /**
     * Public because IMDBClient declares it. Each call takes its own token from the reactor
     * manager before the request is built.
     */
    public <T> Future<T> sendSingle(SingleMessage<T> message) {
        SingleRequest<T> request = new SingleRequest<>(reactors.acquireToken(), message);
        return request.send();
    }

    /**
     * Shared by insert, update, replace, upsert and delete; it takes one token per call, as
     * sendSingle does.
     */
    protected Future<Void> sendReplicatedVoid(ReplicatedMessage<Void> message) {
        VoidReplicatedRequest request =
                new VoidReplicatedRequest(reactors.acquireToken(), message);
        return request.send();
    }

}
