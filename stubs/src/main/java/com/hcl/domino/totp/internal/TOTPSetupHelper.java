package com.hcl.domino.totp.internal;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.security.Key;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Stand-in for the host's TOTP store: each user's devices, their secrets and validated state,
 * and the scratch codes are kept in memory while the host runs. Codes are checked as RFC 6238
 * time-based codes by java-otp.
 */
public class TOTPSetupHelper {

	private static final Map<String, TOTPConfig> configs = new HashMap<String, TOTPConfig>();
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The user's config; a user with no device gets one with no labels.
	 */
	public static synchronized TOTPConfig getConfig(String user) {
		return configs.computeIfAbsent(user, TOTPConfig::new);
	}

	/**
	 * Adds an unvalidated device with a new random secret.
	 */
	public static synchronized TOTPConfig createConfig(String user, String label) {
		byte[] secret = new byte[20];
		random.nextBytes(secret);
		TOTPConfig config = getConfig(user);
		config.secrets.put(label, new Base32().encodeAsString(secret));
		return config;
	}

	/**
	 * Marks the device validated when the token is its code for this time step or the one before,
	 * and issues scratch codes if there are none yet; returns null when the token is wrong.
	 */
	public static synchronized TOTPConfig validateConfig(String user, String label, String token) throws Exception {
		TOTPConfig config = getConfig(user);
		String secret = config.secrets.get(label);
		if (secret == null) {
			return null;
		}
		TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(30), Integer.parseInt(config.getDigits()));
		Key key = new SecretKeySpec(new Base32().decode(secret), totp.getAlgorithm());
		Instant now = Instant.now();
		if (!totp.generateOneTimePasswordString(key, now, Locale.ROOT).equals(token)
				&& !totp.generateOneTimePasswordString(key, now.minus(totp.getTimeStep()), Locale.ROOT).equals(token)) {
			return null;
		}
		config.validated.add(label);
		if (config.scratchCodes == null) {
			config.scratchCodes = newScratchCodes();
		}
		return config;
	}

	/**
	 * Removes the device; with a null label, issues a new set of scratch codes instead.
	 */
	public static synchronized TOTPConfig deleteConfig(String user, String label) {
		TOTPConfig config = getConfig(user);
		if (label == null) {
			config.scratchCodes = newScratchCodes();
		} else {
			config.secrets.remove(label);
			config.validated.remove(label);
		}
		return config;
	}

	private static String newScratchCodes() {
		StringJoiner codes = new StringJoiner(";");
		for (int i = 0; i < 10; i++) {
			codes.add(String.format("%08d", random.nextInt(100000000)));
		}
		return codes.toString();
	}
}
