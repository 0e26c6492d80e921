/*
 * A profile component built from an id and an OSGi version, which is kept as text.
 */
package com.lorrotor.model;

import org.osgi.framework.Version;

public class LorrotorInstallable implements ILorrotorInstallable {

	private String id;
	private String version;

	public LorrotorInstallable(String id, Version version) {
		this.id = id;
		this.version = version.toString();
	}

	public String getId() {
		return id;
	}
}
