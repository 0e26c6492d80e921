/*
 * Loads a local profile file and resolves its slice, reporting problems through the supplied error
 * reporter and the launcher log. determineLocalProfile returns null instead of throwing when the
 * path is absent, is not a file, cannot be read, or names a shared profile whose online
 * counterpart cannot be reached. resolveSlice instead shows the error and rethrows it unchecked.
 */
package com.lorrotor.launcher;

import com.lorrotor.launcher.ui.IErrorReporter;
import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.yim.core.model.SliceUtil;
import com.lorrotor.yim.core.model.UnresolvableSliceException;
import com.lorrotor.yim.core.profile.LocalProfileFactory;

import org.eclipse.core.runtime.IPath;

public class LocalProfileDeterminer {
	private final IErrorReporter errorReporter;

	public LocalProfileDeterminer(IErrorReporter errorReporter) {
		this.errorReporter = errorReporter;
	}

	public ILocalProfile determineLocalProfile(IMonsoon monsoon,
			boolean isMonsoonConnectionPresent, IPath profile,
			boolean throwProfileResolutionDifference) {
		// A null path is only logged and not shown to the user, unlike a path that is not a
		// regular file.
		if (profile == null) {
			LorrotorLauncher.log("No profile provided.");
			return null;
		}
		if (!profile.toFile().isFile()) {
			String msg = "Profile: " + profile.toString() + " is not a file";
			errorReporter.showError(msg);
			LorrotorLauncher.log(msg);
			return null;
		}
		ILocalProfile localProfile = null;
		try {
			ILocalProfile profileCandidate = LocalProfileFactory.read(
					profile.toFile(), monsoon,
					throwProfileResolutionDifference);
			// With a live connection, a shared profile is accepted only if its online profile can
			// be fetched; the fetched value is discarded, so the call acts as a reachability
			// check.
			if (isMonsoonConnectionPresent && profileCandidate.getShared()) {
				try {
					profileCandidate.getLorrotorProfile();
					localProfile = profileCandidate;
					LorrotorLauncher.log("Using referenced online profile of: "
							+ profile.toString());
				} catch (Exception e) {
					String msg = "Could not access referenced online profile of: "
							+ profile.toString();
					errorReporter.showError(msg);
					LorrotorLauncher.log(msg);
				}
			} else if (!isMonsoonConnectionPresent && profileCandidate.getShared()) {
				localProfile = profileCandidate; // offline mode
				LorrotorLauncher
						.log("Using online profile of: "
								+ profile.toString()
								+ " in offline mode.");
			} else {
				// Profiles that are not shared are used as read, whatever the connection state.
				localProfile = profileCandidate;
				LorrotorLauncher.log("Using profile: " + profile.toString());
			}

		} catch (Exception e) {
			// Any failure while reading leaves localProfile null; the user sees the exception
			// message and the stack trace goes to standard error.
			String msg = "Unable to process the profile '" + profile.toString()
					+ "' (" + e.getMessage() + ")";
			errorReporter.showError(msg);

			e.printStackTrace();
		}
		return localProfile;
	}

	public ISlice resolveSlice(ILocalProfile profile, IMonsoon monsoon,
			boolean isMonsoonConnectionExpected) {
		try {
			return SliceUtil.resolveSlice(profile, monsoon,
					isMonsoonConnectionExpected); // raises UnresolvableSliceException
		} catch (UnresolvableSliceException caught) {
			errorReporter.showError(caught.getMessage());
			// Only the message is carried over; the caught exception is not attached as the cause.
			throw new RuntimeException(caught.getMessage());

		}
	}
}
