package com.lorrotor.yim.core.install.p2;

import com.lorrotor.client.common.util.BundlePoolLocation;

import java.io.File;
import java.net.URI;

/**
 * Knows where the managing p2 agent keeps its data.
 */
public class Activator {

	private static final Activator DEFAULT = new Activator();

	public static Activator getDefault() {
		return DEFAULT;
	}

	/**
	 * "lorrotor.pool.p2.data.area", by default the folder p2 inside the bundle pool.
	 */
	public URI getLorrotorLauncherp2DataArea() {
		String area = System.getProperty("lorrotor.pool.p2.data.area");
		File folder = area != null ? new File(area) : new File(BundlePoolLocation.getBundlePool(), "p2");
		return folder.getAbsoluteFile().toURI();
	}
}
