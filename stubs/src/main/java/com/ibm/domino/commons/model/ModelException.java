package com.ibm.domino.commons.model;

/**
 * Stand-in for the host's model error.
 */
public class ModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
