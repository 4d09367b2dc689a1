package com.ibm.commons.util.io.json;

/**
 * Stand-in for the host's JSON error.
 */
public class JsonException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause) {
		super(cause);
	}
}
