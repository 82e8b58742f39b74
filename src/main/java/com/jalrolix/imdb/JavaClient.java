/*
 * A client that validates each call, builds a request message for it and sends that message
 * through one shared ReactorManager, returning a Future instead of blocking. Most operations
 * follow the same path: input and cluster-state checks run inside a try, any ClientException
 * becomes a failed Future, and the message then goes to sendSingle, which pairs it with a token
 * from reactors in a SingleRequest. The JSON-string overloads parse the text into Field lists and
 * delegate to their list-based versions. Scans go through MultiRecordRequest or ScanSession, and
 * transactions through MultiTransaction, each sharing the same reactors. The constructor must
 * complete first, because every method relies on reactors and config being set.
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

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import org.pmw.tinylog.Configurator;

/**
 * Every call made through one instance shares the single ReactorManager, so its concurrency and
 * token limits apply to all of that instance's requests together.
 */
public class JavaClient implements IMDBClient {

    /**
     * Kept so that beginTransaction can hand the same settings to each MultiTransaction it
     * creates.
     */
    protected final ClientConfig config;
    /**
     * Built once in the constructor and never replaced. It supplies the tokens for single
     * requests, the majority count for selects and the cluster state that the validators check.
     */
    protected final ReactorManager reactors;

    /**
     * Uses a default ClientConfig and builds a single Host from the URL. Any ClientException from
     * parsing or connecting reaches the caller directly, not through a Future.
     */
    public JavaClient(String url) throws ClientException {
        this(new ClientConfig(), new Host(url));
    }

    public JavaClient(String url, ClientConfig config) throws ClientException {
        this(config, new Host(url));
    }

    /**
     * Same as the URL form, but the single Host is built from a hostname and port.
     */
    public JavaClient(String hostname, int port) throws ClientException {
        this(new ClientConfig(), new Host(hostname, port));
    }

    public JavaClient(ClientConfig config, String hostname, int port) throws ClientException {
        this(config, new Host(hostname, port));
    }

    /**
     * All other constructors end here. Logging is set up before the ReactorManager is created, so
     * anything it logs while starting already uses the configured pattern and level. The throttler
     * size depends on config, so config must be non-null here.
     */
    public JavaClient(ClientConfig config, Host... hosts) throws ClientException {
        applyLogLevel();
        this.config = config;
        reactors = new ReactorManager(config, hosts, newTokenThrottler(config));
    }

    /**
     * tinylog's currentConfig is global to the process, so each new client re-applies this pattern
     * and level for every logger, not just this client's.
     */
    private void applyLogLevel() {
        // Each line shows the hour, minute and second, then the level, the thread name, the
        // calling method and the message.
        Configurator.currentConfig().
                formatPattern("{date:HH:mm:ss} [{level}][{thread}] {method}: {message}").
                level(Configuration.LOG_LEVEL).activate();
    }

    private Throttler<Token> newTokenThrottler(final ClientConfig config) {
        // The token pool size is the product of the two settings. For example, asyncThreshold 100
        // and concurrencyLevel 4 give 400 tokens. The multiplication is done in int, so a product
        // above Integer.MAX_VALUE wraps around.
        final int tokenSize = config.asyncThreshold * config.concurrencyLevel;
        // The global THROTTLER_BLOCK switch picks between the blocking throttler and the MPMC one;
        // both are given the same size.
        return Configuration.THROTTLER_BLOCK ? Throttler.newBlockingThrottler(tokenSize) : Throttler.newMPMCThrotter(tokenSize);
    }

    @Override
    public Future<Long> echo(final long msg) {
        // Only ClientException is turned into a failed Future. Any other runtime exception from
        // the validators is thrown straight to the caller.
        try {
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final EchoMessage echoMessage = new EchoMessage(msg);
        return sendSingle(echoMessage);
    }

    @Override
    public Future<Void> createTable(final String tableName) {
        try {
            InputValidator.validateCreateOrDropTable(tableName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final CreateTableMessage message = new CreateTableMessage(tableName);
        return sendSingle(message);
    }

    @Override
    public Future<Void> dropTable(final String tableName) {
        try {
            InputValidator.validateCreateOrDropTable(tableName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final DropTableMessage message = new DropTableMessage(tableName);
        return sendSingle(message);
    }

    @Override
    public Future<Record> select(final String tableName, final String key, final List<String> fieldNameList) {
        try {
            InputValidator.validateSelectOrDelete(tableName, key, fieldNameList);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // The current majority count from reactors is built into the message. The response is then
        // reduced to its Record, so callers never see the SelectResponse wrapper.
        final SelectMessage selectMessage = new SelectMessage(tableName, key, fieldNameList, reactors.countMajority());
        return sendSingle(selectMessage).map(SelectResponse::getRecord);
    }

    @Override
    public Future<Record> select(final String tableName, final String key, final String jsonData) {
        // Only the field names from the parsed JSON are used; their values are dropped before
        // delegating. A parse error becomes a failed Future, and the delegated select already
        // returns its own failures as Futures.
        try {
            final List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return select(tableName, key, Util.convertToFieldNameList(fields));
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<RecordSet> streamScan(final Filter filter, final List<String> fieldNameList, final BiConsumer<String, Record> recordHandler) {
        // Unlike the other operations, this skips the input and cluster-state checks and builds
        // the multi-record request at once. The recordHandler goes into the ScanMessage, and the
        // Future completes with a RecordSet.
        final ScanMessage scanMessage = new ScanMessage(filter, fieldNameList, recordHandler);
        final MultiRecordRequest request = new MultiRecordRequest(reactors, scanMessage);
        return request.send();
    }

    @Override
    public Future<ResultSet<KeyRecord>> scan(final Filter filter, final List<String> jsonPathFieldNameList, final BiConsumer<String, Record> recordHandler, final boolean accumulate, final int maxRecord) {
        try {
            InputValidator.validateScanWithLongRange(filter, jsonPathFieldNameList, accumulate, maxRecord);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // A fresh policy is made for each call, so the accumulate and per-batch limits of one scan
        // never leak into another. The session also gets this client, not just reactors.
        final ScanPolicy scanPolicy = new ScanPolicy();
        scanPolicy.setAccumulate(accumulate);
        scanPolicy.setMaxRecordEachTime(maxRecord);
        final ScanSession scanSession = new ScanSession(this, reactors, filter, jsonPathFieldNameList, recordHandler, scanPolicy);
        return scanSession.send();
    }

    @Override
    public Future<ResultSet<KeyRecord>> scan(final Filter filter, final List<String> jsonPathFieldNameList, final BiConsumer<String, Record> recordHandler, final boolean accumulate) {
        // The batch limit comes from a new ScanPolicy's default, so this overload always matches
        // whatever default ScanPolicy defines.
        return scan(filter, jsonPathFieldNameList, recordHandler, accumulate, new ScanPolicy().getMaxRecordEachTime());
    }

    @Override
    public Future<Void> createIndex(final String tableName, final String fieldName, final ValueType valueType) {
        try {
            InputValidator.validateCreateOrDropIndex(tableName, fieldName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        // valueType is passed on without any check here; only the table and field names are
        // validated.
        final CreateIndexMessage message = new CreateIndexMessage(tableName, fieldName, valueType);
        return sendSingle(message);
    }

    @Override
    public Future<Void> dropIndex(final String tableName, final String fieldName) {
        try {
            InputValidator.validateCreateOrDropIndex(tableName, fieldName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final DropIndexMessage message = new DropIndexMessage(tableName, fieldName);
        return sendSingle(message);
    }

    @Override
    public Future<Void> insert(final String tableName, final String key, final List<Field> fields) {
        try {
            // Insert has its own validation rules. The JSON overload reaches this same check after
            // parsing.
            InputValidator.validateInsert(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final InsertMessage message = new InsertMessage(tableName, key, fields);
        return sendSingle(message);
    }

    @Override
    public Future<Void> insert(final String tableName, final String key, final String jsonData) {
        try {
            final List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return insert(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> update(final String tableName, final String key, final List<Field> fields) {
        try {
            // Update and upsert share these validation rules, while replace uses the insert rules.
            InputValidator.validateUpdate(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final UpdateMessage message = new UpdateMessage(tableName, key, fields);
        return sendSingle(message);
    }

    @Override
    public Future<Void> update(final String tableName, final String key, final String jsonData) {
        try {
            final List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return update(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> replace(final String tableName, final String key, final List<Field> fields) {
        try {
            // Replace is checked with the insert rules, not the update rules, before its own
            // message type is sent.
            InputValidator.validateInsert(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final ReplaceMessage message = new ReplaceMessage(tableName, key, fields);
        return sendSingle(message);
    }

    @Override
    public Future<Void> replace(final String tableName, final String key, final String jsonData) {
        try {
            final List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return replace(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> upsert(final String tableName, final String key, final String jsonData) {
        try {
            final List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return upsert(tableName, key, fields);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Future<Void> upsert(final String tableName, final String key, final List<Field> fields) {
        try {
            // Upsert uses the update rules and differs from update only in the message type it
            // sends.
            InputValidator.validateUpdate(tableName, key, fields);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final UpsertMessage message = new UpsertMessage(tableName, key, fields);
        return sendSingle(message);
    }

    @Override
    public Future<Void> delete(final String tableName, final String key, final List<String> fieldNameList) {
        try {
            // Delete and select share one validator, because both take a list of field names
            // rather than Field values.
            InputValidator.validateSelectOrDelete(tableName, key, fieldNameList);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final DeleteMessage message = new DeleteMessage(tableName, key, fieldNameList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> delete(final String tableName, final String key, final String jsonData) {
        try {
            // As with the JSON select, only the field names from the parsed JSON matter; the
            // values are thrown away.
            final List<Field> fields = JsonUtil.convertJsonDataToFields(jsonData);
            return delete(tableName, key, Util.convertToFieldNameList(fields));
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
    }

    @Override
    public Transaction beginTransaction() {
        // No validation happens here. Each call returns a new MultiTransaction bound to this
        // client's reactors and config, so transactions share the connections but not each other's
        // state.
        return new MultiTransaction(reactors, config);
    }

    @Override
    public Future<Void> changePassword(String username, byte[] newPassword) {
        try {
            // Only the username is checked; the password bytes are passed on unexamined.
            InputValidator.validateKey(username);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final ChangePasswordMessage message = new ChangePasswordMessage(username, newPassword);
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
        final ReadUserMessage message = new ReadUserMessage(username);
        // The response is asked for the entry that matches the requested username, so the Future
        // completes with that User.
        return sendSingle(message).map(readUserResponse -> readUserResponse.getUser(username));
    }

    @Override
    public Future<Void> createUser(String username, byte[] password, List<String> roleNameList) {
        try {
            InputValidator.validateKey(username);
            // For this method reference to compile inside forEach, validateKey can throw only
            // unchecked exceptions. The first invalid role name stops the loop and is returned as
            // a failed Future. A null roleNameList throws NullPointerException directly, because
            // that is not a ClientException.
            roleNameList.forEach(InputValidator::validateKey);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final CreateUserMessage message = new CreateUserMessage(username, password, roleNameList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> updateUser(String username, List<String> roleNameList) {
        try {
            InputValidator.validateKey(username);
            // Same rule as createUser: each role name is checked in order, and a null list throws
            // instead of producing a failed Future.
            roleNameList.forEach(InputValidator::validateKey);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final UpdateUserMessage message = new UpdateUserMessage(username, roleNameList);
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
        final DeleteUserMessage message = new DeleteUserMessage(username);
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
        final ReadRoleMessage message = new ReadRoleMessage(rolename);
        // The Role is rebuilt on the client from the requested name and the privileges in the
        // response.
        return sendSingle(message).map(readRoleResponse -> new Role(rolename, readRoleResponse.getPrivileges()));
    }

    @Override
    public Future<Void> createRole(String roleName, List<String> privilegeList) {
        try {
            // Only the role name is checked; privilegeList is sent as given, including when it is
            // empty.
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final CreateRoleMessage message = new CreateRoleMessage(roleName, privilegeList);
        return sendSingle(message);
    }

    @Override
    public Future<Void> updateRole(String roleName, List<String> privilegeList) {
        try {
            // As with createRole, the new privilege list is not validated before it is sent.
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final UpdateRoleMessage message = new UpdateRoleMessage(roleName, privilegeList);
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
        final DeleteRoleMessage message = new DeleteRoleMessage(rolename);
        return sendSingle(message);
    }

    @Override
    public Future<Void> revokeAllRole(String rolename) {
        try {
            // Needs only a valid role name; no list of privileges is supplied.
            InputValidator.validateKey(rolename);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final RevokeAllRoleMessage message = new RevokeAllRoleMessage(rolename);
        return sendSingle(message);
    }

    @Override
    public Future<Void> grant(String roleName, String privilege, String resource) {
        try {
            // privilege and resource are sent without checks. voided() drops whatever value the
            // response carries, so callers get only completion or failure.
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final GrantMessage message = new GrantMessage(roleName, privilege, resource);
        return sendSingle(message).voided();
    }

    @Override
    public Future<Void> revoke(String roleName, String privilege, String resource) {
        try {
            // Mirrors grant: only the role name is validated, and the reply value is discarded
            // with voided().
            InputValidator.validateKey(roleName);
            StateValidator.validateClusterState(reactors);
        } catch (ClientException cex) {
            return Future.exception(cex);
        }
        final RevokeMessage message = new RevokeMessage(roleName, privilege, resource);
        return sendSingle(message).voided();
    }

    /**
     * Used by almost every operation above. A token is acquired from reactors for each request
     * before the request exists, so every send takes part in the throttling set up in the
     * constructor.
     */
    public <T> Future<T> sendSingle(final SingleMessage<T> message) {
        final SingleRequest<T> request = new SingleRequest<>(reactors.acquireToken(), message);
        return request.send();
    }

    /**
     * Follows the same token-then-send order as sendSingle, but for messages that go through a
     * VoidReplicatedRequest and complete with no value.
     */
    public Future<Void> sendReplicatedVoid(final ReplicatedMessage<Void> message) {
        final VoidReplicatedRequest request = new VoidReplicatedRequest(reactors.acquireToken(), message);
        return request.send();
    }

    @Override
    public void close() {
        // When EXIT_ON_CLOSE is false, this does nothing and the reactors stay open.
        if (Configuration.EXIT_ON_CLOSE) {
            try {
                reactors.close();
            } catch (IOException e) {
                // A failure while closing is printed rather than thrown, so close() itself never
                // reports an error to the caller.
                e.printStackTrace();
            }
        }
    }

}
