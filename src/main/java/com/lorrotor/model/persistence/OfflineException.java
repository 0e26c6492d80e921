package com.lorrotor.model.persistence;

import java.io.IOException;

/**
 * The server could not be reached.
 */
public class OfflineException extends IOException {

	private static final long serialVersionUID = 1L;

	public OfflineException(String message) {
		super(message);
	}
}
