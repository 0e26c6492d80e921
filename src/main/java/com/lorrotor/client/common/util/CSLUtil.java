/*
 * Joins items with comma and space for log lines, e.g. {1, "a"} gives "1, a".
 */
package com.lorrotor.client.common.util;

/**
 * Comma separated lists for the log.
 */
public class CSLUtil {

	public static String createCSL(Object[] items) {
		StringBuilder result = new StringBuilder();
		for (Object item : items) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(item);
		}
		return result.toString();
	}
}
