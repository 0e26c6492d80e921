/*
 * Unchecked exception that keeps a given exception in a private field.
 */
package com.lorrotor.launcher;

public class LauncherException extends RuntimeException {

	private final Exception wrappedException;
	private static final long serialVersionUID = 5635202302095221444L;

	public LauncherException(Exception e) {
		super();
		wrappedException = e;
	}

}
