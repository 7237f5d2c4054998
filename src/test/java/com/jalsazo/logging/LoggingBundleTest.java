/*
 * Checks, against a live Equinox framework, that this project's bundle passes OSGi log entries on
 * to SLF4J and logback. Each test gets a fresh framework with Felix SCR running and a logback
 * ListAppender on the root logger. Tests install the project bundle, write entries through
 * Equinox's ExtendedLogService or a Felix LogService, then poll the appender for matching events.
 */
package com.jalsazo.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.equinox.log.ExtendedLogService;
import org.eclipse.equinox.log.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogService;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class LoggingBundleTest {

	private final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
	private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
	/**
	 * Equinox entries are expected to arrive prefixed with the logging thread's name, but entries
	 * from the Felix log reader arrive without it.
	 */
	private final String thread = "[" + Thread.currentThread().getName() + "] ";
	private Framework framework;
	private BundleContext context;
	private ExtendedLogService log;

	@Before
	public void startEquinox() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/equinox");
		// Clears the storage area on first init so that no bundles installed by an earlier run are
		// still there.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exports org.slf4j from the class path, so the bundle binds to the same SLF4J that the
		// test's logback receives.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.slf4j;version=1.7.36");
		config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		log = context.getService(context.getServiceReference(ExtendedLogService.class));
		// An unstarted logback appender drops every event it is given.
		appender.start();
		root.addAppender(appender);
		start(org.apache.felix.scr.impl.Activator.class);
	}

	@After
	public void stopEquinox() throws Exception {
		// The root logger outlives this test instance, so the appender is detached first to keep
		// it from collecting events in later tests.
		root.detachAppender(appender);
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	public void startingTheBundleLogsThroughSlf4j() throws Exception {
		start(null);
		ILoggingEvent started = events("Logger started", 50).get(0);
		assertEquals("com.jalsazo.logging.Activator", started.getLoggerName());
		assertEquals(Level.DEBUG, started.getLevel());
	}

	@Test
	public void forwardsEquinoxEntriesOfTheBundlesLoggers() throws Exception {
		start(null);
		Logger named = log.getLogger("org.eclipse.osgi.test");
		named.audit("audit entry");
		log.getLogger("other").log(LogService.LOG_ERROR, "other entry", null);
		for (int level = LogService.LOG_DEBUG; level >= LogService.LOG_ERROR; level--) {
			named.log(level, "entry " + level, new Exception("failed"));
		}
		Level[] levels = { Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG };
		for (int level = LogService.LOG_ERROR; level <= LogService.LOG_DEBUG; level++) {
			// Maps the OSGi levels 1 to 4 onto logback levels, so LOG_WARNING, which is 2, must
			// arrive as WARN.
			assertForwarded(thread, "entry " + level, levels[level - 1]);
		}
		// The audit entry and the entry of the logger "other" must not be forwarded, and each gets
		// only a single 100 ms wait.
		assertEquals(0, events("audit entry", 1).size() + events("other entry", 1).size());
	}

	@Test
	public void forwardsEntriesOfAPlainLogReader() throws Exception {
		// Matches only the LogService registered by the Felix log bundle. For bundle id 3, for
		// example, this gives "(service.bundleid=3)".
		String felixLog = "(service.bundleid=" + start(org.apache.felix.log.Activator.class).getBundleId() + ")";
		start(null);
		context.getService(context.getServiceReferences(LogService.class, felixLog).iterator().next()).log(LogService.LOG_INFO, "entry", new Exception("failed"));
		assertForwarded("", "entry", Level.INFO);
	}

	@Test
	public void stopsForwardingWhenTheBundleStops() throws Exception {
		Bundle logging = start(null);
		Logger equinox = log.getLogger("org.eclipse.equinox.logger");
		equinox.log(LogService.LOG_ERROR, "before stop", null);
		assertEquals(1, events("before stop", 50).size());
		logging.stop();
		equinox.log(LogService.LOG_ERROR, "after stop", null);
		// Waits only one second to confirm that the entry is absent.
		assertEquals(0, events("after stop", 10).size());
	}

	/** Starts the bundle of the jar that holds the class, or this project's from target/classes. */
	private Bundle start(Class<?> type) throws Exception {
		// A null type installs the project bundle by reference from target/classes. Any other type
		// installs the jar or directory that its class was loaded from.
		Bundle bundle = context.installBundle(type == null ? "reference:" + new File("target/classes").toURI()
				: type.getProtectionDomain().getCodeSource().getLocation().toString());
		bundle.start();
		return bundle;
	}

	/** The events whose message ends with the text, once there are any or after the waits of 100 ms. */
	private List<ILoggingEvent> events(String text, int waits) throws InterruptedException {
		List<ILoggingEvent> found = new ArrayList<ILoggingEvent>();
		// Sleeps before each scan, so even an immediate hit costs 100 ms. With 50 waits it gives
		// up after about five seconds and returns an empty list.
		for (int wait = 0; found.isEmpty() && wait < waits; wait++) {
			Thread.sleep(100);
			// Logback appends while holding the appender's lock, so this keeps the list from
			// changing while it is read.
			synchronized (appender) {
				for (ILoggingEvent event : appender.list) {
					if (event.getFormattedMessage().endsWith(text)) {
						found.add(event);
					}
				}
			}
		}
		return found;
	}

	/** The entry reached slf4j once: level, marker "OSGi", exception, under the logging bundle's name. */
	private void assertForwarded(String prefix, String message, Level level) throws InterruptedException {
		List<ILoggingEvent> events = events(message, 50);
		// Requires exactly one match, so a forwarded duplicate also fails.
		assertEquals(message, 1, events.size());
		assertEquals(prefix + message, events.get(0).getFormattedMessage());
		assertEquals(level, events.get(0).getLevel());
		assertEquals("org.eclipse.osgi", events.get(0).getLoggerName());
		assertEquals("OSGi", events.get(0).getMarker().getName());
		assertEquals("failed", events.get(0).getThrowableProxy().getMessage());
	}
}
