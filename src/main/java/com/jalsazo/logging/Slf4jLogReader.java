package com.jalsazo.logging;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.log.ExtendedLogEntry;
import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.eclipse.equinox.log.LogFilter;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * This code purely exists as a fallback mechanism for capturing log entries that go directly
 * into the OSGi LogService without any use of an appropriate API.  
 */
public class Slf4jLogReader {

	/**
	 * Static, so every instance of this class shares the same reader-to-listener pairs; each
	 * listener is kept per reader so that exact object can later be removed.
	 */
	private static Map<LogReaderService, Slf4jLogListener> logReaderMap = new HashMap<LogReaderService, Slf4jLogListener>();
	private static Map<LogReaderService, Slf4jLogListener> extendedLogReaderMap = new HashMap<LogReaderService, Slf4jLogListener>();

	public void activate() {}
	
	/**
	 * DS Deactivate
	 */
	public void deactivate() {
		// Detaches each listener from its reader before clearing, so no reader keeps forwarding to
		// this component.
		for (LogReaderService reader : logReaderMap.keySet()) {
			reader.removeLogListener(logReaderMap.get(reader));
		}
		logReaderMap.clear();
	}

	/**
	 * DS Bind OSGi LogReaderService
	 */
	public void addLogReaderService(LogReaderService aLogReaderService) {
		// extended readers are handled by addExtendedLogReaderService
		if (!(aLogReaderService instanceof ExtendedLogReaderService)) {
			// A fresh listener per reader, recorded before registering so unbind can find it.
			Slf4jLogListener listener = new Slf4jLogListener();
			logReaderMap.put(aLogReaderService, listener);
			aLogReaderService.addLogListener(listener);
		}
	}

	/**
	 * DS Unbind OSGi LogReaderService
	 */
	public void removeLogReaderService(LogReaderService aLogReaderService) {
		// Null when this reader was never bound here, such as an extended reader skipped at bind
		// time.
		Slf4jLogListener listener = logReaderMap.remove(aLogReaderService);
		if (listener != null) {
			aLogReaderService.removeLogListener(listener);
		}
	}

	public void addExtendedLogReaderService(ExtendedLogReaderService aLogReaderService) {
		Slf4jLogListener listener = new Slf4jLogListener();
		extendedLogReaderMap.put(aLogReaderService, listener);
		aLogReaderService.addLogListener(listener, new LogFilter() {

			// A null logger name is rejected before any comparison.
			public boolean isLoggable(Bundle bundle, String loggerName, int logLevel) {
				// allow entries from the equinox logger or from loggers whose name contains the bundle's symbolic name
				if (loggerName != null && (loggerName.equals("org.eclipse.equinox.logger") || loggerName.contains(bundle.getSymbolicName()))) { 
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public void removeExtendedLogReaderService(ExtendedLogReaderService aLogReaderService) {
		aLogReaderService.removeLogListener(extendedLogReaderMap.remove(aLogReaderService));
	}

	private class Slf4jLogListener implements LogListener {

		public void logged(LogEntry entry) {
			// Get an slf4j logger depending on the bundle symbolic name. So if org.eclipse.equinox.http.jetty calls the OSGi log service to log
			// that will end up being the slf4j entry as though the slf4j logger was called directly from that bundle.
			Logger logger = LoggerFactory.getLogger(entry.getBundle().getSymbolicName());

			// Add a marker to the slf4j entries that come via the OSGi logger so we can discriminate in the log file
			Marker marker = MarkerFactory.getMarker("OSGi");

			// Prefix the thread name when it is available
			String extendedMessage  = entry.getMessage();
			// Only extended entries carry a thread name; an entry "started" from thread "main"
			// becomes "[main] started".
			if (entry instanceof ExtendedLogEntry) {
				String threadName = ((ExtendedLogEntry)entry).getThreadName();
				extendedMessage = "[" + threadName + "] " + extendedMessage;
			}

			// Map OSGi log levels to slf4j levels
			switch (entry.getLevel()) {
			case LogService.LOG_DEBUG:
				logger.debug(marker, extendedMessage, entry.getException());
				break;
			case LogService.LOG_INFO:
				logger.info(marker, extendedMessage, entry.getException());
				break;
			case LogService.LOG_WARNING:
				logger.warn(marker, extendedMessage, entry.getException());
				break;
			case LogService.LOG_ERROR:
				logger.error(marker, extendedMessage, entry.getException());
				break;
			// Levels other than the four OSGi ones are dropped without output.
			default:
				break;
			}
		}
	}
}
