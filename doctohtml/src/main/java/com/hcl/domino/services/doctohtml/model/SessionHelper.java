package com.hcl.domino.services.doctohtml.model;

import com.ibm.domino.osgi.core.context.ContextInfo;

import lotus.domino.Session;

/**
 * SessionHelper class is used to get the Session and Username of the current user context.
 * 
 */
public class SessionHelper {

	private Session session = null;

	private String username = null;

	/**
	 * session getter
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * username getter
	 */
	public String getUsername() {
		return username;
	}

	/*
	 * Constructor that sets Session and Username from the current user context; an empty name becomes "Anonymous".
	 */

	public SessionHelper() throws Exception {
		session = ContextInfo.getUserSession();
		// The session belongs to the calling user's context, so this is that user's effective
		// name.
		username = session.getEffectiveUserName();
		// Only the empty string is replaced. A null name stays null.
		if ("".equals(username)) {
			username = "Anonymous";
		}
	}

}
