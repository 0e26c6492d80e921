package com.lorrotor.model;

/**
 * A named text attached to a profile, such as "launching" or "launcherName".
 */
public interface ILorrotorProfileConfiguration {

	String getId();

	String getConfiguration();
}
