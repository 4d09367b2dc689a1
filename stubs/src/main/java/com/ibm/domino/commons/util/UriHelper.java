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
		try {
			return stripQuery ? new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null) : uri;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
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
}
