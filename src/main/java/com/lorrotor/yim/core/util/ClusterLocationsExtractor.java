package com.lorrotor.yim.core.util;

import com.lorrotor.client.common.model.ClusterLocations;
import com.lorrotor.launcher.internal.Lorrotor6Utils;
import com.lorrotor.model.ILorrotorInstallable;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.persistence.IMonsoon;

import java.util.List;

public class ClusterLocationsExtractor {

	/**
	 * The repositories of the slice, and of its fragment, that hold the components. A profile in
	 * Lorrotor 6 mode adds its own profile repository to the slice's.
	 */
	public static ClusterLocations extractClusterLocations(ILorrotorProfile profile,
			List<ILorrotorInstallable> components, ISlice slice, IMonsoon monsoon) {
		ClusterLocations result = new ClusterLocations();
		for (ISlice part = slice; part != null; part = part.getSliceFragment()) {
			for (ILorrotorInstallable component : components) {
				String location = part.getLocation(component.getId());
				if (location != null) {
					result.add(part, monsoon.getMonsoonURI().resolve(location));
				}
			}
		}
		if (Lorrotor6Utils.useLorrotor6(profile.getId(), profile.getTeam())) {
			result.add(slice, Lorrotor6Utils.getRepository(profile));
		}
		return result;
	}
}
