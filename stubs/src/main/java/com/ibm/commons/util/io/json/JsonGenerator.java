package com.ibm.commons.util.io.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

/**
 * Stand-in for the host's JSON writer, handing on to Gson. Null values are written; compact
 * false pretty-prints.
 */
public class JsonGenerator {

	private static final Gson compactGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Gson prettyGson = compactGson.newBuilder().setPrettyPrinting().create();

	public static String toJson(JsonJavaFactory factory, Object value, boolean compact) throws JsonException, IOException {
		StringBuilder sb = new StringBuilder();
		new StringBuilderGenerator(factory, sb, compact).toJson(value);
		return sb.toString();
	}

	public abstract static class Generator {
		public abstract void toJson(Object value) throws JsonException, IOException;
	}

	public static class StringBuilderGenerator extends Generator {

		private final StringBuilder sb;
		private final Gson gson;

		/**
		 * This stub ignores the factory and lets Gson serialize the value by reflection, unlike
		 * the host library, which reads values through the factory.
		 */
		public StringBuilderGenerator(JsonJavaFactory factory, StringBuilder sb, boolean compact) {
			this.sb = sb;
			gson = compact ? compactGson : prettyGson;
		}

		@Override
		public void toJson(Object value) throws JsonException, IOException {
			try {
				gson.toJson(value, sb);
			} catch (RuntimeException e) {
				throw new JsonException(e);
			}
		}
	}
}
