/*
 * Sends library messages to the java.util.logging logger named "isc". debug logs at FINE, so it
 * shows only when that level is enabled; printf logs at INFO, like info.
 */
package isc.log;

import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging.
 */
public class IscLog {
	private final Logger logger = Logger.getLogger("isc");

	public void info(String msg) {
		logger.info(msg);
	}

	public void debug(String msg) {
		logger.fine(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void printf(String msg) {
		logger.info(msg);
	}
}
