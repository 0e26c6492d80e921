package com.lorrotor.client.common.util;

import java.io.File;

/**
 * The shared bundle pool: "lorrotor.bundle.pool.data.area", by default .lorrotor/pool in the
 * user's home.
 */
public class BundlePoolLocation {

	public static File getBundlePool() {
		String area = System.getProperty("lorrotor.bundle.pool.data.area");
		if (area == null) {
			return new File(System.getProperty("user.home"), ".lorrotor/pool");
		}
		return new File(area).getAbsoluteFile();
	}
}
