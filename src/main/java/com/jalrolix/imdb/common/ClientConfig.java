package com.jalrolix.imdb.common;

import com.jalrolix.common.hasher.LongHashFunction;
import com.jalrolix.common.threadpool.SharedExecutorPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 
 *         This class is used for setting the client connection configurations
 *         such as timeout, executor service, etc.
 */
public final class ClientConfig {

	/**
	 * Default constant variable for concurrency level setup for any connection.
	 */
	private static final int DEFAULT_CONCURRENCY_LEVEL = 4;

	/**
	 * Default constant variable for asynchronous threshold parameter.
	 */
	private static final int DEFAULT_ASYNC_THRESHOLD = 32;

	/**
	 * Default constant batch size value.
	 */
	private static final int DEFAULT_BATCH_SIZE = 4;

	/**
	 * Default constant timeout value.
	 */
	private static final int DEFAULT_TIMEOUT = 0;

	/**
	 * Default hostname.
	 */
	private static final String DEFAULT_HOSTNAME = "127.0.0.1";

	/**
	 * connection timeout variable.
	 */
	public final long timeout;

	/**
	 * concurrencyLevel variable used for determining the thread execution
	 * forcefully in the application.
	 */
	public final int concurrencyLevel;

	/**
	 * asyncThreshold is a variable that can be used for setting the threshold of
	 * some asynchronous threads.
	 */
	public final int asyncThreshold;

	/**
	 * The number of executing V-threads for a batch query.
	 */
	public final int batchSize;

	/**
	 * Client side {@link ExecutorService}.
	 */
	public final ExecutorService executorService;
	/**
	 * Cluster operation {@link ExecutorService}.
	 */
	public final ExecutorService clusterExecutorService;

	/**
	 * The list of cores is to be masked via the set process affinity api of
	 * system.
	 */
	public final List<Long> coreMasks;

	public final String localHost;

	/**
	 * Falls back to the loopback literal when the local host name cannot be resolved.
	 */
	private static String detectCurrentHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// Every constructor that does not take localHost ends up here, so each one can pay for
			// a local name lookup.
			return DEFAULT_HOSTNAME;
		}
	}

	/**
	 * Construct client config from default values. A new {@link ExecutorService}
	 * will be created.
	 */
	public ClientConfig() {
		// Both executors are always created here, because this passes null for executorService.
		this(detectCurrentHost(), DEFAULT_CONCURRENCY_LEVEL, DEFAULT_ASYNC_THRESHOLD, DEFAULT_BATCH_SIZE,
				DEFAULT_TIMEOUT, null, null);
	}

	/**
	 * Construct client config from default values. A new {@link ExecutorService}
	 * will be created.
	 * 
	 * @param isSecurityOn
	 *            - flag to turn on the Security
	 * @param username
	 *            - username
	 * @param password
	 *            - password
	 */
	public ClientConfig(boolean isSecurityOn, String username, String password) {
		// This constructor, and each one like it that calls setUsernameAndPassword, is the only
		// way isOverridedSecurityConfig becomes true. Every other constructor leaves security off,
		// with null credentials.
		this();
		setUsernameAndPassword(isSecurityOn, username, password);
	}

	/**
	 * Construct client config with the specified concurrency and default async
	 * threshold. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, DEFAULT_BATCH_SIZE, DEFAULT_TIMEOUT, null, null);
	}

	/**
	 * Construct client config with the specified concurrency and default async
	 * threshold. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param isSecurityOn
	 *            - flag to turn on the Security
	 * @param username
	 *            - username
	 * @param password
	 *            - password
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, boolean isSecurityOn, String username,
			String password) {
		this(concurrencyLevel, asyncThreshold);
		setUsernameAndPassword(isSecurityOn, username, password);
	}

	/**
	 * Construct client config with the specified concurrency and default async
	 * threshold. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param coreMasks
	 *            The list of cores is to be masked via the set process affinity
	 *            api of system.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, List<Long> coreMasks) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, DEFAULT_BATCH_SIZE, DEFAULT_TIMEOUT, null,
				coreMasks);
	}

	/**
	 * Construct client config with the specified concurrency, async threshold, and
	 * batch size. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, batchSize, DEFAULT_TIMEOUT, null, null);
	}

	/**
	 * Construct client config with the specified concurrency, async threshold, and
	 * batch size. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param isSecurityOn
	 *            true to turn on security, false to turn off
	 * @param username
	 *            username
	 * @param password
	 *            password
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, boolean isSecurityOn, String username,
			String password) {
		this(concurrencyLevel, asyncThreshold, batchSize);
		setUsernameAndPassword(isSecurityOn, username, password);
	}

	/**
	 * Construct client config with the specified concurrency, async threshold, and
	 * batch size. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param coreMasks
	 *            The list of cores is to be masked via the set process affinity
	 *            api of system.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, List<Long> coreMasks) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, batchSize, DEFAULT_TIMEOUT, null, coreMasks);
	}

	/**
	 * Construct client config with the specified concurrency, async threshold,
	 * batch size, and timeout. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            The timeout value for connection.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, long timeout) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, batchSize, timeout, null, null);
	}

	/**
	 * Construct client config with the specified concurrency, async threshold,
	 * batch size, and timeout. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            The timeout value for connection.
	 * 
	 * @param isSecurityOn
	 *            true to turn on security, false to turn off
	 * @param username
	 *            username
	 * @param password
	 *            password
	 * 
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, long timeout, boolean isSecurityOn,
			String username, String password) {
		this(concurrencyLevel, asyncThreshold, batchSize, timeout);
		setUsernameAndPassword(isSecurityOn, username, password);
	}

	/**
	 * Construct client config with the specified concurrency, async threshold,
	 * batch size, and timeout. A new {@link ExecutorService} will be created.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            The timeout value for connection.
	 * 
	 * @param coreMasks
	 *            The list of cores is to be masked via the set process affinity
	 *            api of system.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, long timeout, List<Long> coreMasks) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, batchSize, timeout, null, coreMasks);
	}

	/**
	 * Construct client config from the given values.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            timeout value.
	 * 
	 * @param executorService
	 *            The {@link ExecutorService} to use. If this is null, a new one
	 *            will be created.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, long timeout,
			ExecutorService executorService) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, batchSize, timeout, executorService, null);
	}

	/**
	 * Construct client config from the given values.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            timeout value.
	 * 
	 * @param executorService
	 *            The {@link ExecutorService} to use. If this is null, a new one
	 *            will be created.
	 * 
	 * @param isSecurityOn
	 *            true to turn on security, false to turn off
	 * 
	 * @param username
	 *            username
	 * 
	 * @param password
	 *            password
	 * 
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, long timeout,
			ExecutorService executorService, boolean isSecurityOn, String username, String password) {
		this(concurrencyLevel, asyncThreshold, batchSize, timeout, executorService);
		setUsernameAndPassword(isSecurityOn, username, password);
	}

	/**
	 * Construct client config from the given values.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            timeout value.
	 * 
	 * @param executorService
	 *            The {@link ExecutorService} to use. If this is null, a new one
	 *            will be created.
	 * 
	 * @param coreMasks
	 *            The list of cores is to be masked via the set process affinity
	 *            api of system.
	 */
	public ClientConfig(int concurrencyLevel, int asyncThreshold, int batchSize, long timeout,
			ExecutorService executorService, List<Long> coreMasks) {
		this(detectCurrentHost(), concurrencyLevel, asyncThreshold, batchSize, timeout, executorService, coreMasks);
	}

	/**
	 * Construct client config from the given values.
	 * 
	 * @param localHost
	 *            the network/host address of the current local machine.
	 * 
	 * @param concurrencyLevel
	 *            concurrency level. the number of threads in the shared
	 *            {@link ExecutorService}.
	 * 
	 * @param asyncThreshold
	 *            asynchronous threshold.
	 * 
	 * @param batchSize
	 *            The number of executing V-threads for a batch query.
	 * 
	 * @param timeout
	 *            timeout value.
	 * 
	 * @param executorService
	 *            The {@link ExecutorService} to use. If this is null, a new one
	 *            will be created.
	 * 
	 * @param coreMasks
	 *            The list of cores is to be masked via the set process affinity
	 *            api of system.
	 */
	public ClientConfig(String localHost, int concurrencyLevel, int asyncThreshold, int batchSize, long timeout,
			ExecutorService executorService, List<Long> coreMasks) {
		this.localHost = localHost;
		this.timeout = timeout;
		// 0 or negative values become 1; for example, 0 gives 1 and 8 stays 8.
		this.concurrencyLevel = (concurrencyLevel <= 1 ? 1 : concurrencyLevel);
		this.asyncThreshold = asyncThreshold;
		// Clamped the same way: a batch size of 0 becomes 1.
		this.batchSize = (batchSize <= 1 ? 1 : batchSize);
		// Both executors get the clamped concurrency level. The client queue is bounded only by
		// Integer.MAX_VALUE.
		this.executorService = (executorService == null ? createExecutorService(this.concurrencyLevel, Integer.MAX_VALUE)
				: executorService);
		// Always created, even when the caller supplies executorService.
		this.clusterExecutorService = createExecutorServiceForCluster(this.concurrencyLevel, Integer.MAX_VALUE);
		if (coreMasks != null) {
			// Wraps the caller's list without copying, so later changes to that list stay visible
			// through this field.
			this.coreMasks = Collections.unmodifiableList(coreMasks);
		} else {
			// A null coreMasks becomes an empty read-only list, so readers never see null.
			this.coreMasks = Collections.unmodifiableList(new ArrayList<Long>());
		}
	}

	/**
	 * Stays false unless a constructor with security arguments ran.
	 */
	private boolean isOverridedSecurityConfig;

	private boolean isSecurityOn;

	private String username;

	private String password;

	private void setUsernameAndPassword(boolean isSecurityOn, String username, String password) {
		this.isSecurityOn = isSecurityOn;
		this.isOverridedSecurityConfig = true;
		this.username = username;
		this.password = password;
	}

	private static LongHashFunction hasher = LongHashFunction.FarmHash();

	/**
	 * Static, so shared by every ClientConfig in the JVM. It is computed once from the localHost
	 * of whichever instance asks first. 0 means not yet computed.
	 */
	private static long hostID;

	public long getHostID() {
		// One lock for every instance, so callers racing on the first call get the same id.
		synchronized (ClientConfig.class) {
			if (hostID == 0) {
				// The nanoTime term makes the id differ between runs on the same host. If the XOR
				// happens to give 0, the id is recomputed on the next call.
				hostID = hasher.hash64(localHost) ^ System.nanoTime();
			}
			return hostID;
		}
	}

	/**
	 * Executors come from the shared pool; maxQueuedTasks caps pending work.
	 */
	public static ExecutorService createExecutorService(int maxConcurrency, int maxQueuedTasks) {
		return SharedExecutorPool.SHARED.newExecutor(maxConcurrency, maxQueuedTasks);
	}

	/**
	 * Drawn from a separate pool from client executors.
	 */
	public static ExecutorService createExecutorServiceForCluster(int maxConcurrency, int maxQueuedTasks) {
		return SharedExecutorPool.SHARED_FOR_CLUSTER.newExecutor(maxConcurrency, maxQueuedTasks);
	}

	public boolean isOverridedSecurityConfig() {
		return isOverridedSecurityConfig;
	}

	public boolean isSecurityOn() {
		return isSecurityOn;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
