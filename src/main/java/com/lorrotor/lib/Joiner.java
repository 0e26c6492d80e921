/*
 * Joins strings with a separator; no parts gives an empty string.
 */
package com.lorrotor.lib;

public class Joiner {

	public static String join(String separator, Iterable<String> parts) {
		return String.join(separator, parts);
	}
}
