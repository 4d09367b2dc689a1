package com.ibm.domino.osgi.core.context;

import lotus.domino.Session;

/**
 * Stand-in for the host's request context. Sign-in is not rebuilt: every request runs as the user
 * named by the host setting host.user (default "Anonymous").
 */
public class ContextInfo {

	public static Session getUserSession() {
		return new Session(System.getProperty("host.user", "Anonymous"));
	}
}
