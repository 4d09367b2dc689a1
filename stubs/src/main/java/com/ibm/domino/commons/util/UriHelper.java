package com.ibm.domino.commons.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for the host's URI helpers.
 */
public class UriHelper {

	/**
	 * A copy of the URI, without its query and fragment when stripQuery is true.
	 */
	public static URI copy(URI uri, boolean stripQuery) {
		return stripQuery ? create(uri.getScheme(), uri.getAuthority(), uri.getPath(), null) : uri;
	}

	/**
	 * The URI's text with the segment added to its path after one '/', exactly as passed, so a
	 * template such as "{label}" stays as written.
	 */
	public static String appendPathSegment(URI uri, String segment) {
		String path = uri.getRawPath().endsWith("/") ? uri.getRawPath() : uri.getRawPath() + "/";
		String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		return uri.getScheme() + "://" + uri.getRawAuthority() + path + segment + query;
	}

	private static URI create(String scheme, String authority, String path, String query) {
		try {
			return new URI(scheme, authority, path, query, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
