/*
 * Stores the id of the slice last chosen for each place in the Eclipse configuration-scope
 * preferences, under the node com.lorrotor.yim.core, through one shared instance.
 */
package com.lorrotor.yim.core.util;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.model.ISlice;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Remembers the slice last chosen for each place in the launcher's configuration preferences.
 */
public class PlatformUtil {

	private static final PlatformUtil INSTANCE = new PlatformUtil();

	public static PlatformUtil getInstance() {
		return INSTANCE;
	}

	public void savePreferredSlice(ISlice slice) {
		Preferences preferences = ConfigurationScope.INSTANCE.getNode("com.lorrotor.yim.core");
		// The key ends with the place id, so saving another slice of the same place overwrites the
		// earlier one.
		preferences.put("preferredSlice." + slice.getPlaceId().getID(), slice.getSliceID().getID());
		try {
			// A failed flush is only logged and the call still returns normally.
			preferences.flush();
		} catch (BackingStoreException e) {
			LorrotorLauncher.log("Could not save the preferred slice", e);
		}
	}
}
