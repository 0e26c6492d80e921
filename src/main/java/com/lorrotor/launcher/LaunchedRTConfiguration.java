package com.lorrotor.launcher;

/********************************************************************************
 * Provides access to properties and various other state relevant for the
 * currently running Eclipse session.
 * 
 *******************************************************************************/
public class LaunchedRTConfiguration {

	private boolean startWithCleanInstall = false;
	private String debugOptions = null;

	public boolean shouldStartWithCleanInstall() {
		return startWithCleanInstall;
	}

	public String getDebugOptions() {
		return debugOptions;
	}

	/**
	 * Setters are package-private, so only classes in com.lorrotor.launcher can change these values.
	 * debugOptions stays null until set.
	 */
	void setShouldStartWithCleanInstall(boolean value) {
		startWithCleanInstall = value;
	}

	void setDebugOptions(String value) {
		debugOptions = value;
	}
}
