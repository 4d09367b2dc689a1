package com.ibm.domino.napi;

/**
 * Stand-in for the host's native API error, carrying its error code.
 */
public class NException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public NException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
