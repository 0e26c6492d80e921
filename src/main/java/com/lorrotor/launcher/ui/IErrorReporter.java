package com.lorrotor.launcher.ui;

/**
 * Interface for components able to display a warning or error message.
 * The default use would be to display a modal dialog - however the use of this interface
 * frees implementers to do something else.
 */
public interface IErrorReporter {

	/**
	 * Displays an warning or error message.
	 * @param message Text of error message
	 */
	void showError(String message);

}
