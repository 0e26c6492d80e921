/*
 * Derives file system locations inside the shared bundle pool: a profile's instance directory
 * under "instances", named by the p2 profile id generated from the Lorrotor profile id, the
 * cache.xml file in that directory, and the platform splash screen under "plugins". The overloads
 * taking a local profile read its profile id and delegate to the string versions.
 */
package com.lorrotor.launcher.internal.util;

import com.lorrotor.client.common.util.BundlePoolLocation;
import com.lorrotor.launcher.internal.LaunchExecutor;
import com.lorrotor.model.ILocalProfile;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class PathUtil {

	public static Path getInstallPath(ILocalProfile localProfile) {
		String id = localProfile.getProfileID();
		return getInstallPath(id);
	}

	public static Path getInstallPath(String profileId) {
		String profileInstallLocation = getInstallLocation(BundlePoolLocation.getBundlePool(), profileId);

		return new Path(profileInstallLocation);
	}

	public static IPath getCacheFilePath(ILocalProfile localProfile) {
		String profileId = localProfile.getProfileID();
		return getCacheFilePath(profileId);
	}

	public static IPath getCacheFilePath(String profileId) {
		return getInstallPath(profileId).append("cache.xml");
	}

	/**
	 * Returns the instance directory of the given profile inside the bundle pool.
	 */
	public static String getInstallLocation(File bundlePool, String lorrotorProfileId) {
		StringBuilder result = new StringBuilder();
		result.append(bundlePool.getAbsolutePath());
		result.append(File.separator);
		result.append("instances");
		result.append(File.separator);
		// The directory name is the generated p2 profile id, not the raw Lorrotor id.
		result.append(LaunchExecutor.generateP2ProfileId(lorrotorProfileId));
		return result.toString();
	}

	/**
	 * Returns the location of the platform splash screen inside the bundle pool.
	 */
	public static String getSplashLocation(File bundlePool, String version) {
		StringBuilder result = new StringBuilder();
		result.append(bundlePool.getAbsolutePath());
		result.append(File.separator);
		result.append("plugins");
		result.append(File.separator);
		// Without a version only the platform plugin path is returned, with no splash file
		// appended.
		if (version != null) {
			result.append("org.eclipse.platform_" + version);
			result.append(File.separator);
			result.append("splash.bmp");
		} else {
			result.append("org.eclipse.platform");
		}

		return result.toString();
	}
}
