package com.hcl.domino.services.doctohtml.logger;

import org.eclipse.osgi.util.NLS;

/**
 * Log messages returned for different scenarios.
 *
 */
public final class LogMessages extends NLS {
	private static final String BUNDLE_NAME = "com.hcl.domino.services.doctohtml.logger.logmessages";

	private LogMessages() {
	}

	static {
		// Fills the public static String fields below from the logmessages bundle when the class
		// loads. Each field is matched to the key with its exact name, so renaming a field also
		// requires renaming its key in the bundle.
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	/**
	 * Log message: nonce created successfully
	 */
	public static String successNonceCreate;
	/**
	 * Log message: error while creating nonce
	 */
	public static String errorNonceCreate;
	/**
	 * Log message: request body missing
	 */
	public static String badRequestBodyMissing;
	/**
	 * Log message: incorrect or missing nonce
	 */
	public static String badRequestNonceMissing;
	/**
	 * Log message: incorrect document id
	 */
	public static String badRequestIncorrectDocID;
	/**
	 * Log message: internal server error
	 */
	public static String internalServerError;
	/**
	 * Log message: HTML file not found
	 */
	public static String internalServerErrorHtmlNotFound;
	/**
	 * Log message: tmp file deleted after getPreview call
	 */
	public static String tmpFileDeletedAfterPreview;
	/**
	 * Log message: invalid tmpID
	 */
	public static String invalidTmpId;
	/**
	 * Log message: timeout
	 */
	public static String timeout;
	/**
	 * Log message: unknown viewer failure
	 */
	public static String unknownFailure;
	/**
	 * Log message: error during decryption
	 */
	public static String errorDuringDecryption;

}
