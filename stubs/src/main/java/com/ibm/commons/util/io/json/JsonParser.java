package com.ibm.commons.util.io.json;

import com.google.gson.Gson;

/**
 * Stand-in for the host's JSON reader, handing on to Gson: a JSON object is read as a
 * JsonJavaObject, its strings as String, its numbers as Double.
 */
public class JsonParser {

	private static final Gson gson = new Gson();

	public static Object fromJson(JsonJavaFactory factory, String json) throws JsonException {
		try {
			return gson.fromJson(json, JsonJavaObject.class);
		} catch (RuntimeException e) {
			throw new JsonException(e);
		}
	}
}
