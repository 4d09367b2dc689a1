package com.ibm.domino.commons.json;

/**
 * Stand-in for the host's JSON property names.
 */
public class JsonConstants {

	public static final String HREF_PROP = "href";
}
