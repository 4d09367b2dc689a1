package com.ibm.commons.log;

/**
 * Stand-in for the host's logging registry, handing on to java.util.logging.
 */
public class Log {

	public static LogMgr load(String name) {
		return new LogMgr(name);
	}
}
