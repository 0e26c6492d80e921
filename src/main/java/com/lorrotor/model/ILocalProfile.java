package com.lorrotor.model;

import java.io.File;

/**
 * A profile as found on disk: the file and the profile it describes.
 */
public interface ILocalProfile {

	File getFile();

	String getProfileID();

	String getTeamID();

	boolean getShared();

	/**
	 * For a shared profile this is the team database's document while the server answers.
	 */
	ILorrotorProfile getLorrotorProfile();
}
