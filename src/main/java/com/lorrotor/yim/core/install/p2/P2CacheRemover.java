package com.lorrotor.yim.core.install.p2;

import java.io.File;

/**
 * Empties p2's cache of loaded repositories in the managing agent's data area.
 */
public class P2CacheRemover {

	public static void clearMetadataCache() {
		delete(new File(new File(Activator.getDefault().getLorrotorLauncherp2DataArea()),
				"org.eclipse.equinox.p2.repository/cache"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
