/*
 * Bean bound to the current request's user session that creates a TOTP config for a label and then
 * serves that config's URI. It resolves the effective user name once, using "Anonymous" for an
 * empty name, and hands it to the helper it builds. getTOTP_URI returns "" until createConfig has
 * succeeded, so the page must call createConfig first.
 */
package com.hcl.domino.services.totp.model;

import com.ibm.domino.commons.model.ModelException;
import com.ibm.domino.osgi.core.context.ContextInfo;

import lotus.domino.Session;

public class SetupHelper {

	private String currentLabel = null;
	private Session session = null;
	private String username = null;
	
	public Session getSession() {
		return this.session;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public ITOTPSetupHelper totp = null;

	public SetupHelper() throws Exception {
		this.session = ContextInfo.getUserSession();		
		this.username = this.session.getEffectiveUserName();
		if("".equals(this.username)) {
			this.username = "Anonymous";
		}
		// The helper keeps this user name for every native call it makes.
		totp = new TOTPSetupHelper_impl(username);
	}

	public String getTOTP_URI()
			throws ModelException
	{
		return (currentLabel == null ? "" : this.totp.getURI(currentLabel));
	}
	
	/**
	 * Returns "" on success and remembers the label; on failure it returns the exception's
	 * localized message and leaves the earlier label in place.
	 */
	public String createConfig(String label){
		String message = "";
		try {
			totp.createConfig(label);
			currentLabel = label;
		} catch (Exception e) {
			message = e.getLocalizedMessage();
		}
		return message;
	}
	
	public String getLabel() {
		return (currentLabel == null ? "" : currentLabel);
	}
	
}
