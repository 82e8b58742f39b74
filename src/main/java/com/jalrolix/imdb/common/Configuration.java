/*
 * Reads the client's settings once, when the class is first initialized. The static block first
 * merges a properties file into the JVM system properties, then reads each setting from the system
 * properties. Values given on the command line therefore win over the file, and built-in defaults
 * fill what neither sets. Every field except LOG_LEVEL is final after that, and server is the one
 * setting read anew at each call.
 */
package com.jalrolix.imdb.common;

import com.jalrolix.imdb.util.EncodeDecoderType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Level;

/**
 * Configuration parameters of IM client.
 * 
 *
 */
public class Configuration {

	private static final String NATIVE_PROP = "native";
	public static final boolean NATIVE;

	private static final String THROTTLER_BLOCK_PROP = "throttler.block";
	public static final boolean THROTTLER_BLOCK;

	private static final int BUFFER_SIZE_DEFAULT = 8192;
	private static final String BUFFER_SIZE_PROP = "buffer.size";
	public static final int BUFFER_SIZE;

	private static final long CLUSTER_TIMEOUT_MILLISECONDS_DEFAULT = TimeUnit.MINUTES.toMillis(1);
	private static final String CLUSTER_TIMEOUT_MILLISECONDS_PROP = "timeout.cluster.milliseconds";
	public static final long CLUSTER_TIMEOUT_MILLISECONDS;

	private static final long CLUSTER_POLLING_DELAY_MILLISECONDS_DEFAULT = TimeUnit.SECONDS.toMillis(1);
	private static final String CLUSTER_POLLING_DELAY_MILLISECONDS_PROP = "cluster.polling.delay.milliseconds";
	public static final long CLUSTER_POLLING_DELAY_MILLISECONDS;

	/**
	 * Flag to enable logging and determine log level
	 */
	private static final String LOG_LEVEL_DEFAULT = "debug";
	private static final String LOG_LEVEL_PROP = "log.level";
	public static Level LOG_LEVEL;

	private static final String REACTOR_THREAD_PROP = "reactor.thread";
	public static final boolean REACTOR_THREAD;

	/**
	 * Selector timeout in milliseconds for the network reactor loop.
	 */
	private static final String REACTOR_SELECT_TIMEOUT_PROP = "reactor.selector.timeout.milliseconds";
	private static final int REACTOR_SELECT_TIMEOUT_DEFAULT = 1;
	public static final int REACTOR_SELECTOR_TIMEOUT;

	/**
	 * Connection timeout in seconds for the network reactor.
	 */
	private static final String REACTOR_CONN_TIMEOUT_PROP = "reactor.connection.timeout.seconds";
	private static final int REACTOR_CONN_TIMEOUT_DEFAULT = 600;
	public static final int REACTOR_CONN_TIMEOUT;

	private static final String REACTOR_SELECTOR_POLL_PROP = "reactor.selector.poll";
	private static final int REACTOR_SELECTOR_POLL_DEFAULT = 128;
	public static final int REACTOR_SELECTOR_POLL;

	private static final String REACTOR_FINISH_ISOLATE_PROP = "reactor.finish.isolation";
	public static final boolean REACTOR_FINISH_ISOLATE;

	private static final String EXIT_ON_CLOSE_PROP = "exit.on.close";
	public static final boolean EXIT_ON_CLOSE;

	private static final String CHECK_DR_IN_CLUSTER_TASK_PROP = "check.dr.in.cluster.task";
	public static final boolean CHECK_DR_IN_CLUSTER_TASK;

	private static final String ENCODER_PROP = "encoder";
	private static final String ENCODER_DEFAULT = "cbor";
	public static final EncodeDecoderType ENCODER;

	/* Properties to connect into secured IMDB */
	private static final String SECURITY_PROP = "security";
	private static final boolean SECURITY_DEFAULT = false;
	public static final boolean SECURITY;

	private static final String USERNAME_PROP = "username";
	private static final String USERNAME_DEFAULT = "admin";
	public static final String USERNAME;

	private static final String PASSWORD_PROP = "password";
	private static final String PASSWORD_DEFAULT = "admin";
	public static final String PASSWORD;

	/**
	 * Address (host:port) of the node that the bundled programs MainTest and NewTest connect to.
	 */
	private static final String SERVER_PROP = "server";

	static {
		// Must run before any read below, or values from the file would be invisible to them.
		loadPropertiesFile("imdb_client_configuration.properties");
		// Boolean.getBoolean is true only when the property equals "true" ignoring case; an absent
		// property or any other text gives false.
		NATIVE = Boolean.getBoolean(NATIVE_PROP);
		THROTTLER_BLOCK = Boolean.getBoolean(THROTTLER_BLOCK_PROP);
		// Integer.getInteger and Long.getLong fall back to the default when the property is
		// missing or not a valid number, so buffer.size=abc yields 8192.
		BUFFER_SIZE = Integer.getInteger(BUFFER_SIZE_PROP, BUFFER_SIZE_DEFAULT);

		CLUSTER_TIMEOUT_MILLISECONDS = Long.getLong(CLUSTER_TIMEOUT_MILLISECONDS_PROP,
				CLUSTER_TIMEOUT_MILLISECONDS_DEFAULT);
		CLUSTER_POLLING_DELAY_MILLISECONDS = Long.getLong(CLUSTER_POLLING_DELAY_MILLISECONDS_PROP,
				CLUSTER_POLLING_DELAY_MILLISECONDS_DEFAULT);

		REACTOR_THREAD = Boolean.getBoolean(REACTOR_THREAD_PROP);
		REACTOR_SELECTOR_TIMEOUT = Integer.getInteger(REACTOR_SELECT_TIMEOUT_PROP, REACTOR_SELECT_TIMEOUT_DEFAULT);
		REACTOR_CONN_TIMEOUT = Integer.getInteger(REACTOR_CONN_TIMEOUT_PROP, REACTOR_CONN_TIMEOUT_DEFAULT);
		REACTOR_SELECTOR_POLL = Integer.getInteger(REACTOR_SELECTOR_POLL_PROP, REACTOR_SELECTOR_POLL_DEFAULT);
		REACTOR_FINISH_ISOLATE = Boolean.getBoolean(REACTOR_FINISH_ISOLATE_PROP);
		EXIT_ON_CLOSE = Boolean.getBoolean(EXIT_ON_CLOSE_PROP);
		CHECK_DR_IN_CLUSTER_TASK = Boolean.getBoolean(CHECK_DR_IN_CLUSTER_TASK_PROP);

		// The match is exact and case-sensitive: only "json" selects JSONSTRING, so "JSON" or any
		// other value gives CBOR.
		ENCODER = System.getProperty(ENCODER_PROP, ENCODER_DEFAULT).equals("json") ? EncodeDecoderType.JSONSTRING
				: EncodeDecoderType.CBOR;

		/* Security Properties */
		SECURITY = System.getProperty(SECURITY_PROP, String.valueOf(SECURITY_DEFAULT)).equals("true");
		// The default applies only when the property is absent; an empty value given on the
		// command line stays empty unless the file supplied one.
		USERNAME = System.getProperty(USERNAME_PROP, USERNAME_DEFAULT);
		PASSWORD = System.getProperty(PASSWORD_PROP, PASSWORD_DEFAULT);

		// set log level
		switch (System.getProperty(LOG_LEVEL_PROP, LOG_LEVEL_DEFAULT)) {
		// Matching is case-sensitive; with no property the level is DEBUG, while an unrecognised
		// value such as "INFO" falls through to OFF.
		case "trace":
			LOG_LEVEL = Level.TRACE;
			break;
		case "debug":
			LOG_LEVEL = Level.DEBUG;
			break;
		case "info":
			LOG_LEVEL = Level.INFO;
			break;
		case "warning":
			LOG_LEVEL = Level.WARNING;
			break;
		case "error":
			LOG_LEVEL = Level.ERROR;
			break;
		case "off":
		default:
			LOG_LEVEL = Level.OFF;
		}
	}

	/**
	 * The server setting, from system properties or the properties file, else defaultAddress.
	 */
	public static String server(String defaultAddress) {
		// Read at call time rather than in the static block, so a System.setProperty made after
		// class initialization is still seen.
		return System.getProperty(SERVER_PROP, defaultAddress);
	}

	/**
	 * Loads up to three sources in turn, a classpath resource, a file in the working directory and
	 * a URL, into one Properties object, so a key found in a later source replaces the earlier
	 * one. A source that is missing or unreadable throws and is skipped silently.
	 */
	private static void loadPropertiesFile(String filenameOrUrl) {
		Properties p = new Properties();
		try (InputStream r = Configuration.class.getClassLoader().getResourceAsStream(filenameOrUrl)) {
			// A missing resource gives a null stream; load then throws, and the empty catch
			// absorbs it.
			p.load(r);
		} catch (Exception ig) {
		}
		try (FileInputStream f = new FileInputStream(filenameOrUrl)) {
			p.load(f);
		} catch (Exception ig) {
		}
		// A plain file name is not a valid URL, so this step adds something only when the argument
		// is a URL.
		try (InputStream u = new URL(filenameOrUrl).openStream()) {
			p.load(u);
		} catch (Exception ig) {
		}
		Properties s = System.getProperties();
		p.stringPropertyNames().forEach(k -> {
			// An existing system property wins unless it is null or empty; for example
			// -Dbuffer.size= with buffer.size=4096 in the file ends as 4096.
			if (!s.containsKey(k) || s.getProperty(k) == null || s.getProperty(k).isEmpty()) {
				s.put(k, p.getProperty(k));
			}
		});
	}
}
