/*
 * Finds the slice a profile should use by reading its place from the server and picking either the
 * exact slice or the latest one.
 */
package com.lorrotor.yim.core.model;

import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.Place;
import com.lorrotor.model.UpdateStrategy;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.PlaceIO;

import java.io.IOException;

import org.eclipse.core.runtime.NullProgressMonitor;

public class SliceUtil {

	/**
	 * The profile's own slice, or the place's latest when the profile follows the latest.
	 * Experimental slices count only when the profile follows them or they are asked for.
	 */
	public static ISlice resolveSlice(ILocalProfile localProfile, IMonsoon monsoon, boolean experimental)
			throws UnresolvableSliceException {
		ILorrotorProfile profile = localProfile.getLorrotorProfile();
		String what = "slice '" + profile.getSliceID() + "' of place '" + profile.getPlaceID() + "'";
		Place place;
		try {
			place = PlaceIO.getDefault().read(profile.getPlaceID(), monsoon, new NullProgressMonitor());
		} catch (IOException e) {
			// Any read failure, including an offline server, surfaces as
			// UnresolvableSliceException with the cause's message.
			throw new UnresolvableSliceException("Could not resolve the " + what + ": " + e.getMessage());
		}
		boolean withExperimental = experimental || profile.getFollowExperimental();
		ISlice slice;
		if (profile.getUpdateStrategy() == UpdateStrategy.LATEST) {
			// The message then names the latest slice, not the profile's slice id.
			what = "latest slice of place '" + profile.getPlaceID() + "'";
			slice = place.getLatestSlice(withExperimental);
		} else {
			slice = place.getMatchingSlice(profile.getSliceID());
		}
		// getLatestSlice already skips experimental slices unless they are allowed, so this check
		// matters for FIXED: an experimental "2.0" is refused when experimental and following are
		// both false.
		if (slice.isUndefined() || (slice.isExperimental() && !withExperimental)) {
			throw new UnresolvableSliceException("Could not resolve the " + what + ".");
		}
		return slice;
	}
}
