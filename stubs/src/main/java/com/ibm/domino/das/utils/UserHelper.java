package com.ibm.domino.das.utils;

import com.ibm.domino.osgi.core.context.ContextInfo;

import lotus.domino.NotesException;

/**
 * Stand-in for the host's user lookup: the calling user is the one of the request context,
 * whatever the server URL.
 */
public class UserHelper {

	public static String getUser(String serverUrl) throws NotesException {
		return ContextInfo.getUserSession().getEffectiveUserName();
	}
}
