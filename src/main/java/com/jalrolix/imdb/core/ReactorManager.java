/*
 * Owns a fixed set of reactors, one cluster view per reactor at the same index, and the pool of
 * tokens that caps in-flight requests. The constructor builds reactors and clusters together,
 * fills the throttler with tokens spread round-robin over the reactors, starts one daemon thread
 * per reactor, and then starts the cluster task. Cluster changes fan out to every reactor, and
 * each reactor updates its own cluster. Callbacks move off reactor threads onto either the event
 * executor or the cluster executor. close shuts down the cluster task, then the reactors, then the
 * clusters, then the executors.
 */
package com.jalrolix.imdb.core;

import com.jalrolix.imdb.cluster.Cluster;
import com.jalrolix.imdb.cluster.ClusterTask;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.security.User;
import com.jalrolix.imdb.throttle.Throttler;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class ReactorManager implements Closeable {

    private final ClientConfig clientConfig;
    private final Reactor[] reactors;
    private final List<Cluster> clusters;
    private Throttler<Token> throttler;
    private int eventIter;
    private List<Long> coreMasks;
    private int sizeCoreMasks;
    private final ExecutorService executorService; // to consume incoming event
    private final ExecutorService clusterExecutorService; // runs cluster tasks
    private final ExecutorService reactorExecutor; // runs the passes of executor reactors
    private final ClusterTask clusterTask;
    public User user;

    public ReactorManager(ClientConfig clientConfig, Host[] hosts, Throttler<Token> throttler) throws ClientException {
        this.clientConfig = clientConfig;
        initUser();
        this.throttler = throttler;
        this.executorService = clientConfig.executorService;
        this.clusterExecutorService = clientConfig.clusterExecutorService;
        this.clusters = new CopyOnWriteArrayList<>();
        this.reactors = new Reactor[clientConfig.concurrencyLevel];
        // Without core masks, sizeCoreMasks stays 0 and every reactor gets -1, meaning no pinning;
        // with fewer masks than reactors, only the first reactors are pinned.
        if (clientConfig.coreMasks != null) {
            this.coreMasks = Collections.unmodifiableList(clientConfig.coreMasks);
            this.sizeCoreMasks = coreMasks.size();
        }
        // Null when REACTOR_THREAD is set, which makes createReactor build dedicated-thread
        // reactors.
        reactorExecutor = newReactorExecutorService(clientConfig);
        for (int i = 0; i < clientConfig.concurrencyLevel; i++) {
            try {
                if (i < sizeCoreMasks)
                    reactors[i] = Reactor.createReactor(this, i, clientConfig, reactorExecutor, coreMasks.get(i));
                else
                    reactors[i] = Reactor.createReactor(this, i, clientConfig, reactorExecutor, -1);
                // Added in the same loop as its reactor, so getCluster(i) returns reactor i's
                // cluster.
                clusters.add(new Cluster(clientConfig, this, i));
            } catch (Exception ioe) {
                // Only the cause's message is kept in the new exception.
                throw new ClientException("Failed to create engine: " + ioe.getMessage());
            }
        }

        // following codes are to generate tokens
        int id = 0;
        // Tokens are assigned round-robin; for example, capacity 5 over 2 reactors gives reactor
        // ids 0, 1, 0, 1, 0. Each token takes a timer from its reactor, so the reactors must exist
        // first.
        for (int t = 0; t < throttler.capacity(); t++) {
            Token token = new Token(this, id++ % clientConfig.concurrencyLevel, clientConfig.timeout);
            this.throttler.release(token);
        }

        // starting threads
        for (int r = 0; r < reactors.length; r++) {
            // Each reactor starts on its own daemon thread; an executor-backed reactor runs its
            // first pass here and then resubmits itself to the executor.
            Thread thread = new Thread(reactors[r]);
            thread.setName("Reactor-" + r);
            thread.setDaemon(true);
            thread.start();
        }
        // Created last, after the reactors and clusters exist and the reactor threads have
        // started.
        clusterTask = new ClusterTask(this, hosts, true);
    }

    private void initUser() {
        // Per-client credentials are used only when the override is set and security is on;
        // otherwise the global SECURITY flag decides, including when the override turns security
        // off.
        if (clientConfig.isOverridedSecurityConfig() && clientConfig.isSecurityOn()) {
            user = new User(clientConfig.getUsername(), clientConfig.getPassword());
            return;
        }
        if (Configuration.SECURITY)
            user = new User(Configuration.USERNAME, Configuration.PASSWORD);
    }

    private ExecutorService newReactorExecutorService(ClientConfig clientConfig) {
        if (Configuration.REACTOR_THREAD) return null;
        else
            return ClientConfig.createExecutorService(clientConfig.concurrencyLevel, Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        clusterTask.close();

        for (Reactor reactor : reactors)
            reactor.close();
        for (Cluster cluster : clusters)
            cluster.close();

        // shutdown only stops new submissions; tasks already queued still run, and nothing here
        // waits for them.
        executorService.shutdown();
        clusterExecutorService.shutdown();
        if (reactorExecutor != null)
            reactorExecutor.shutdown();
    }

    public void updateCluster(Host[] hosts, Host leader, int replicationFactor) throws ClientException {
        // Each reactor applies the update to its own cluster, through its task queue when called
        // from another thread.
        for (Reactor reactor : reactors)
            reactor.updateCluster(hosts, leader, replicationFactor);
    }

    public boolean isClusterReady() {
        return clusterTask.isReady();
    }

    public void setClusterPending(Host host) {
        for (Reactor reactor : reactors)
            reactor.setClusterPending(host);
    }

    public int countMajority() {
        // Half rounded down, plus one: a replication factor of 3 gives 2, and 4 gives 3.
        return (clusterTask.getReplicationFactor() >> 1) + 1;
    }

    public int countFastPathThreshold() {
        // Multiplication binds tighter than the shift, so this is floor(3*rf/4)+1: 3 gives 3, 4
        // gives 4, and 5 gives 4.
        return (3 * clusterTask.getReplicationFactor() >> 2) + 1;
    }

    public int size() {
        return reactors.length;
    }

    public final Reactor getReactor(int id) {
        return reactors[id];
    }

    public Reactor nextReactor() {
        // When eventIter wraps past Integer.MAX_VALUE the remainder turns negative and is shifted
        // back into range; for example, Integer.MIN_VALUE % 3 is -2, which gives index 1.
        int next = eventIter++;
        next %= reactors.length;
        if (next < 0) next += reactors.length;

        return reactors[next];
    }

    public List<Cluster> getClusters() {
        return clusters;
    }

    public final Cluster getCluster(int id) {
        return clusters.get(id);
    }

    public int getNodeSize() {
        return clusterTask.getClusterSize();
    }

    public void isolate(Runnable task) {
        // Runs on the executor taken from the client config, away from the reactor thread.
        executorService.submit(task);
    }

    public void isolateClusterTask(Runnable task) {
        clusterExecutorService.submit(task);
    }

    public final Token acquireToken() {
        try {
            // Any failure while waiting, not only an interruption, becomes a ClientException;
            // token.acquire clears the recycled flag so the token can be recycled once more.
            Token token = throttler.acquire();
            token.acquire();
            return token;
        } catch (Exception ie) {
            throw new ClientException("Throttler acquire is interrupted.");
        }
    }

    void releaseToken(Token token) {
        // Called from Token.recycle after the token's timer has been cancelled.
        throttler.release(token);
    }
}
