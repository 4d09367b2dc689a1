package com.ibm.commons.util.io.json;

import java.util.HashMap;

/**
 * Stand-in for the host's JSON object: a map from property names to values.
 */
public class JsonJavaObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void putJsonProperty(String name, Object value) {
		put(name, value);
	}
}
