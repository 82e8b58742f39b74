/*
 * Keeps one host's pool of connections plus a separate tend connection used for security traffic.
 * acquireConnection takes a pooled connection or opens a new one, and connections come back
 * through releaseConnection when their request ends. refresh and ensureLogin send login,
 * refresh-token or authenticate messages over the tend connection. A token from the reply is
 * stored in sessionToken, along with its expiry, and pushed to the tend and pooled connections.
 * isBusy stops a second security message from starting while one is still running.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.security.AuthenticateMessage;
import com.jalrolix.imdb.core.security.LoginMessage;
import com.jalrolix.imdb.core.security.LoginResponse;
import com.jalrolix.imdb.core.security.RefreshTokenMessage;

import io.trane.future.Future;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

public final class Node implements Closeable {

    private final ReactorManager reactors;
    private final Reactor reactor;
    private final Deque<Connection> connectionPool;
    /**
     * Twice asyncThreshold, for example 8 gives 16; it only sizes the empty ArrayDeque that is
     * copied, and ConcurrentLinkedDeque itself is unbounded.
     */
    private final int capacity;
    private final Host host;
    private volatile boolean isValid;
    /**
     * Never pooled; refresh replaces it when it is no longer valid.
     */
    private Connection tendConnection;

    /**
     * Shared with every secured connection, so replacing the value here changes the token they
     * send.
     */
    AtomicReference<byte[]> sessionToken = new AtomicReference<byte[]>(null);
    /**
     * Expiry time in epoch milliseconds; 0 means unknown, and ensureLogin then skips the expiry
     * check.
     */
    private AtomicLong sessionExpiration = new AtomicLong(0);
    /**
     * Starts true so that the first ensureLogin logs in.
     */
    private AtomicBoolean performLogin = new AtomicBoolean(true);

    /**
     * Opens one pooled connection, then the tend connection; an IOException from either leaves the
     * node invalid instead of being thrown, and close then returns early.
     */
    public Node(final Host host, final ReactorManager reactors,
        final Reactor reactor, final ClientConfig config) throws IOException {
        this.host = host;
        this.reactors = reactors;
        this.reactor = reactor;
        this.capacity = config.asyncThreshold * 2;
        this.connectionPool = new ConcurrentLinkedDeque<>(new ArrayDeque<Connection>(this.capacity));
        try {
            Logger.error("new Node --> releaseNewConnection && releaseNewTendConnection");
            releaseConnection(newConnection());
            isValid = true;
            tendConnection = newTendConnection();
        }
        catch(IOException ioex) {
            isValid = false;
        }
    }

    private Connection newConnection() throws IOException {
        // With security on, connections share this node's sessionToken reference.
        if (!Configuration.SECURITY) {
            return new Connection(host.getAddress(), reactor, this);
        }
        return new Connection(host.getAddress(), reactor, this, sessionToken);
    }

    private Connection newTendConnection() throws IOException {
        Connection tendConn = newConnection();
        tendConn.tend();
        return tendConn;
    }

    public Host getHost() {
        return host;
    }
    /**
     * Takes from the head, where releaseConnection puts connections back, so the most recently
     * used connection is reused first. Closed connections are dropped and a new one is opened when
     * the pool is empty; an IOException from opening one is thrown to the caller.
     */
    Connection acquireConnection() throws IOException {
        Connection conn;
        do {
            conn = connectionPool.poll();
            if (conn == null) {
                conn = newConnection();
            }
        }
        while (!conn.isValid());

        return conn;
    }

    boolean releaseConnection(final Connection conn) {
        // A closed connection is not pooled and the call returns false.
        if (conn.isValid()) {
            return connectionPool.offerFirst(conn);
        }
        return false;
    }

    public void close() {
        // isValid makes close run only once; the pool is drained and each connection closed before
        // the tend connection.
        if (!isValid) {
            return;
        }

        isValid = false;

        Connection conn;
        while ((conn = connectionPool.poll()) != null) {
            conn.close();
        }

        tendConnection.close();
    }

    /**
     * Return true if connection pooling has been halted.
     */
    public boolean isClosed() {
        return !isValid;
    }

    /**
     * Returns at once when the node is invalid or no user is set. With a live tend connection it
     * only runs ensureLogin. Otherwise it opens a new tend connection, runs ensureLogin, and when
     * that yields true sends an authenticate message with the current token, falling back to a
     * full login if that fails. Any exception thrown along the way comes back as a failed future.
     */
    public Future<Void> refresh() {
        Logger.trace("Node refresh");
        if (!isValid) {
            Logger.error("Node {} is NOT VALID", this);
            return Future.VOID;
        }

        try {
            if (reactors.user == null) {
                Logger.trace("Node {} REACTOR USER IS NULLLLLLLLLLLLll", this);
                return Future.VOID;
            }
            else if (tendConnection.isValid()){
                return ensureLogin()
                    .voided();
            }

            tendConnection = newTendConnection();
            try {
                return ensureLogin()
                    .flatMap(needLogin ->  {
                        if (!needLogin) {
                            Logger.trace("Signal  no need to login");
                            return Future.VOID;
                        }
                        AuthenticateMessage authenticateMessage =
                            new AuthenticateMessage(reactors.user.getUsername(), sessionToken.get());
                        // When another security exchange is running, no authenticate message is
                        // sent and the result is treated as done.
                        if (isBusy.get()) {
                            Logger.trace("Tend connection is too busy to send a authenticate message");
                            return Future.VOID;
                        }
                        Logger.trace("Signal need to login = true");
                        return sendMessageInSingleConnection(authenticateMessage, tendConnection)
                            .flatMap(authenticateResponse -> {
                                return Future.VOID;
                            })
                            .rescue(throwable ->  {
                                // Any authenticate failure leads to a full username and password
                                // login.
                                Logger.error("Authenticate fail, try to login");
                                LoginMessage loginMessage = new LoginMessage(reactors.user.getUsername(), reactors.user.getPassword());
                                if (isBusy.get()) {
                                    Logger.error("Tend connection is too busy to send a login message");
                                    return Future.VOID;
                                }
                                return sendMessageInSingleConnection(loginMessage, tendConnection)
                                    .flatMap(loginResponse -> {
                                        Logger.trace("Login successfully with token " + loginResponse.getToken());
                                        sessionToken.getAndSet(loginResponse.getToken());
                                        updateSessionTokenForAllConnections();
                                        // The timeout is in seconds: with 3600 the expiry is now
                                        // plus 3,600,000 ms.
                                        sessionExpiration.getAndSet(System.currentTimeMillis() + (loginResponse.getTimeout() * 1000L));
                                        return Future.VOID;
                                    });
                            })
                            .voided();
                    });
            }
            catch (ClientException ce) {
                // Closing the new tend connection makes the next refresh open another one.
                tendConnection.close();
                throw ce;
            }
            catch (Exception ex) {
                tendConnection.close();
                throw new ClientException(ErrorCode.CLOSED_ERROR, ex);
            }
        }
        catch (Exception ce) {
            ce.printStackTrace();
            return refreshFailed(ce);
        }
    }

    private Future<Void> refreshFailed(Throwable throwable) {
        return Future.exception(throwable);
    }

    /**
     * Gives false when no exchange is needed. A login or refresh happens when performLogin is set
     * or a known expiry has passed: with no token value a full login is sent, otherwise a
     * refresh-token message. A non-empty token in the reply is stored, pushed to the connections,
     * given an expiry, and clears performLogin, giving true. An empty token sets performLogin
     * again and gives false. While isBusy is set it gives true without sending anything.
     */
    private Future<Boolean> ensureLogin() {

        Function<LoginResponse, Boolean> consumeToken = response -> {
            if (response.getToken().length > 0) {
                sessionToken.getAndSet(response.getToken());
                updateSessionTokenForAllConnections();
                sessionExpiration.getAndSet(System.currentTimeMillis() + (response.getTimeout() * 1000L));
                performLogin.getAndSet(false);
                return true;
            } else {
                performLogin.getAndSet(true);
                return false;
            }
        };
        try{
            if (performLogin.get() ||
                (sessionExpiration.get() > 0 && System.currentTimeMillis() >= sessionExpiration.get())) {
                // No token value yet, so only a full login can start the session.
                if (sessionToken == null || sessionToken.get() == null) { // The first time must login
                    LoginMessage loginMessage = new LoginMessage(reactors.user.getUsername(), reactors.user.getPassword());
                    if (isBusy.get()) {
                        Logger.error("Tend connection is too busy to send a login message");
                        return Future.value(true);
                    }
                    Logger.error("Send loginMessage");
                    return sendMessageInSingleConnection(loginMessage, tendConnection)
                        .map(loginResponse -> {
                            Logger.error("Ensure login return a token");
                            return consumeToken.apply(loginResponse);
                        })
                        .rescue(throwable -> {
                            Logger.error("LOGIN ERROR {}", throwable);
                                return Future.exception(throwable);
                        });
                }
                else {
                    RefreshTokenMessage refreshTokenMessage = new RefreshTokenMessage(sessionToken.get());
                    if (isBusy.get()) {
                        Logger.error("Tend connection is too busy to call refresh token");
                        return Future.value(true);
                    }
                    Logger.error("Send refresh TOKEN");
                    return sendMessageInSingleConnection(refreshTokenMessage, tendConnection)
                        .map(loginResponse -> {
                            Logger.error("Refresh get a new token");
                            return consumeToken.apply(loginResponse);
                        })
                        .rescue(throwable -> {
                            Logger.error("REFRESH TOKEN ERROR {}", throwable);
                            return Future.exception(throwable);
                        });
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            return Future.exception(new ClientException(ErrorCode.CLOSED_ERROR));
        }
        return Future.value(false);
    }

    /**
     * Pushes the current token value to the tend connection and to every connection in the pool.
     */
    private void updateSessionTokenForAllConnections( ) {
            tendConnection.setSessionToken(sessionToken);
            connectionPool.forEach(c-> {
                c.setSessionToken(sessionToken);
            });
        Logger.trace(">>> Renew token for all connections in Pool of reactor {}", reactor);
    }

    /**
     * The next ensureLogin then performs a login or token refresh even if the token has not
     * expired.
     */
    public void signalLogin() {
        if (!performLogin.get()) {
            performLogin.getAndSet(true);
        }
    }

    /**
     * Set for the whole of one security exchange and cleared by ensure when its future finishes,
     * whether it succeeds or fails.
     */
    private AtomicBoolean isBusy = new AtomicBoolean(false);
    /**
     * Acquired on first use and reused for every security message of this node.
     */
    private Token singleToken;
    private <T> Future<T> sendMessageInSingleConnection(SingleMessage<T> message, Connection connection) {
        isBusy.getAndSet(true);
        if (singleToken == null) {
            singleToken = reactors.acquireToken();
        }
        SingleConnectionRequestWithUniqueToken<T> request = new SingleConnectionRequestWithUniqueToken<>(singleToken, message, connection);
        return request.send().ensure(()-> isBusy.getAndSet(false));
    }

    @Override
    public String toString() {
        return "Node{" +
            "host=" + host +
            '}';
    }
}
