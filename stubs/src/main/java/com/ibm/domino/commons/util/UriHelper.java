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
	 * The URI with the segment added to its path after one '/'; characters not allowed in a path,
	 * such as '{', are percent-encoded.
	 */
	public static URI appendPathSegment(URI uri, String segment) {
		String path = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
		return create(uri.getScheme(), uri.getAuthority(), path + segment, uri.getQuery());
	}

	private static URI create(String scheme, String authority, String path, String query) {
		try {
			return new URI(scheme, authority, path, query, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
