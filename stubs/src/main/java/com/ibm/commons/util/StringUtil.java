package com.ibm.commons.util;

import java.util.Objects;

/**
 * Stand-in for the host's string helpers.
 */
public class StringUtil {

	public static boolean equals(String s1, String s2) {
		return Objects.equals(s1, s2);
	}
}
