package com.lorrotor.yim.core.model;

/**
 * The profile's slice could not be found in its place.
 */
public class UnresolvableSliceException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnresolvableSliceException(String message) {
		super(message);
	}
}
