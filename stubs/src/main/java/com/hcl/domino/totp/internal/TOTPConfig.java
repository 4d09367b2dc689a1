package com.hcl.domino.totp.internal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's TOTP config of one user: the devices in creation order with their
 * Base32 secrets, which of them are validated, the scratch codes, and the policy, here in its
 * plainest form (3 devices, 6 digits, scratch codes enabled, e-mail off).
 */
public class TOTPConfig {

	final Map<String, String> secrets = new LinkedHashMap<String, String>();
	final Set<String> validated = new HashSet<String>();
	String scratchCodes;
	private final String user;

	TOTPConfig(String user) {
		this.user = user;
	}

	public String[] getLabels() {
		return secrets.keySet().toArray(new String[0]);
	}

	private String lastLabel() {
		String[] labels = getLabels();
		return labels.length == 0 ? null : labels[labels.length - 1];
	}

	/**
	 * The otpauth URI of the newest device, from which an authenticator computes its codes.
	 */
	public String getURI() {
		String label = lastLabel();
		if (label == null) {
			return null;
		}
		String account = URLEncoder.encode(user + ":" + label, StandardCharsets.UTF_8).replace("+", "%20");
		return "otpauth://totp/" + account + "?secret=" + secrets.get(label) + "&digits=" + getDigits();
	}

	public boolean isLastConfigInvalid() {
		String label = lastLabel();
		return label != null && !validated.contains(label);
	}

	public int getMaxAllowedConfigs() {
		return 3;
	}

	public String getDigits() {
		return "6";
	}

	public String getRedirectURL() {
		return "/";
	}

	public boolean isScratchCodesEnabled() {
		return true;
	}

	public boolean isScratchCodesEmailEnabled() {
		return false;
	}

	/**
	 * The codes joined by ';', or null before any device is validated.
	 */
	public String getScratchCodes() {
		return scratchCodes;
	}
}
