/*
 * Throws IllegalArgumentException naming the parameter when its value is null.
 */
package com.lorrotor.lib;

public class ParamCheck {

	public static void isNotNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}
}
