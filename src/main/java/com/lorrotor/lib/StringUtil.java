package com.lorrotor.lib;

public class StringUtil {

	/**
	 * True for null and for blank text.
	 */
	public static boolean looksEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
