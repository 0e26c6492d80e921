/*
 * Joins an installation's inputs into one text for comparison with the stored one.
 */
package com.lorrotor.client.common.util;

public class InstallChangeCheck implements IInstallChangeCheck {

	private final String description;

	public InstallChangeCheck(String place, String slice, String updateStrategy, boolean followExperimental,
			String[] components) {
		// E.g. "p", "1.0", "LATEST", true, {"a","b"} gives "p|1.0|LATEST|true|a,b".
		this.description = place + "|" + slice + "|" + updateStrategy + "|" + followExperimental + "|"
				+ String.join(",", components);
	}

	public String getDescription() {
		return description;
	}
}
