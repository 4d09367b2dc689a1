package com.ibm.commons.util.io.json;

/**
 * Stand-in for the host's JSON factories: JSON objects are always read as JsonJavaObject.
 */
public class JsonJavaFactory {

	public static final JsonJavaFactory instance = new JsonJavaFactory();

	public static final JsonJavaFactory instanceEx = new JsonJavaFactory();
}
