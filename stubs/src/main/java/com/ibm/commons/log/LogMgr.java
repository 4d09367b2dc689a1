package com.ibm.commons.log;

import java.util.logging.Logger;

/**
 * Stand-in for the host's named logger, handing on to java.util.logging.
 */
public class LogMgr {

	private final Logger logger;

	LogMgr(String name) {
		logger = Logger.getLogger(name);
	}

	public Logger getLogger() {
		return logger;
	}

	public void traceEntry(Object caller, String method) {
		logger.entering(caller.getClass().getName(), method);
	}

	public void traceExit(Object caller, String method, Object result) {
		logger.exiting(caller.getClass().getName(), method, result);
	}
}
