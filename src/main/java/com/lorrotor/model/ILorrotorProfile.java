/*
 * A profile's identity, chosen place and slice, update rules, components and named configurations.
 */
package com.lorrotor.model;

import java.util.List;

public interface ILorrotorProfile {

	String getId();

	String getTeam();

	String getName();

	String getRevision();

	PlaceID getPlaceID();

	SliceID getSliceID();

	/**
	 * LATEST makes slice resolution ignore the slice id.
	 */
	UpdateStrategy getUpdateStrategy();

	boolean getFollowExperimental();

	List<ILorrotorInstallable> getComponents();

	List<ILorrotorProfileConfiguration> getConfigurations();
}
