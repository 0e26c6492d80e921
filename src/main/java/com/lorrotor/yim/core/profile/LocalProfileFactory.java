/*
 * Turns a profile file into an ILocalProfile. read parses the JSON with Gson and wraps it in a
 * LocalProfile, which answers id, team and shared flag from the file. For a shared profile it
 * fetches the team database's document on first request. A fetched document is kept per instance,
 * while an offline fetch falls back to the file copy and is tried again on the next call.
 */
package com.lorrotor.yim.core.profile;

import com.google.gson.Gson;
import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.LorrotorProfile;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.OfflineException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads ".lorrotor" profile files.
 */
public class LocalProfileFactory {

	/**
	 * A shared profile's file is a reference: its document comes from the team database while the
	 * server answers, and from the file when offline. With resolveNow, that document is read at
	 * once and must carry the referenced id.
	 */
	public static ILocalProfile read(File file, IMonsoon monsoon, boolean resolveNow) throws IOException {
		InputStream in = new FileInputStream(file);
		final LorrotorProfile fileProfile;
		try {
			// The stream is closed in the finally block whether or not parsing throws.
			fileProfile = parse(in);
		} finally {
			in.close();
		}
		ILocalProfile result = new LocalProfile(file, fileProfile, monsoon);
		// getLorrotorProfile runs here only with resolveNow and a shared file, which forces the
		// fetch. An offline fetch returns the file profile, whose id always matches, so only an
		// online document with another id throws.
		if (resolveNow && fileProfile.getShared() && !fileProfile.getId().equals(result.getLorrotorProfile().getId())) {
			throw new IOException("The team database holds another profile than " + fileProfile.getId());
		}
		return result;
	}

	static LorrotorProfile parse(InputStream in) throws IOException {
		LorrotorProfile profile;
		try {
			// Gson reports malformed JSON as runtime exceptions; they become IOExceptions carrying
			// the "not a profile" prefix.
			profile = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), LorrotorProfile.class);
		} catch (RuntimeException e) {
			throw new IOException("not a profile: " + e.getMessage());
		}
		// An empty stream parses to null and a JSON object without id gives a null id, so both are
		// rejected here.
		if (profile == null || profile.getId() == null) {
			throw new IOException("not a profile: no id");
		}
		return profile;
	}

	private static class LocalProfile implements ILocalProfile {

		private final File file;
		private final LorrotorProfile fileProfile;
		private final IMonsoon monsoon;
		private ILorrotorProfile onlineProfile;

		LocalProfile(File file, LorrotorProfile fileProfile, IMonsoon monsoon) {
			this.file = file;
			this.fileProfile = fileProfile;
			this.monsoon = monsoon;
		}

		public File getFile() {
			return file;
		}

		public String getProfileID() {
			return fileProfile.getId();
		}

		public String getTeamID() {
			return fileProfile.getTeam();
		}

		public boolean getShared() {
			return fileProfile.getShared();
		}

		public synchronized ILorrotorProfile getLorrotorProfile() {
			if (!getShared()) {
				return fileProfile;
			}
			if (onlineProfile == null) {
				try {
					InputStream in = monsoon.getTeamDB(getTeamID()).readDocument(getProfileID(), true);
					try {
						onlineProfile = parse(in);
					} finally {
						in.close();
					}
				} catch (OfflineException e) {
					return fileProfile;
				} catch (IOException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			return onlineProfile;
		}
	}
}
