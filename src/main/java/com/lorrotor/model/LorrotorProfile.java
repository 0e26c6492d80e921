/*
 * Plain holder whose fields Gson fills from a profile document and writes back in
 * Monsoon.serialize; the getters hand out new ID objects and copies of the lists.
 */
package com.lorrotor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile read from its JSON document; the fields carry the document's keys.
 */
public class LorrotorProfile implements ILorrotorProfile {

	private String id;
	private String team;
	private boolean shared;
	private String name;
	private String revision;
	private String place;
	private String slice;
	/**
	 * Gson runs the implicit no-arg constructor, so a document without this key leaves FIXED.
	 */
	private UpdateStrategy updateStrategy = UpdateStrategy.FIXED;
	private boolean followExperimental;
	private List<LorrotorInstallable> components = new ArrayList<LorrotorInstallable>();
	private List<Configuration> configurations = new ArrayList<Configuration>();

	private static class Configuration implements ILorrotorProfileConfiguration {
		private String id;
		private String configuration;

		public String getId() {
			return id;
		}

		public String getConfiguration() {
			return configuration;
		}
	}

	public String getId() {
		return id;
	}

	public String getTeam() {
		return team;
	}

	public boolean getShared() {
		return shared;
	}

	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * Builds a new PlaceID on each call; IDs compare by text, so the results of separate calls are
	 * equal.
	 */
	public PlaceID getPlaceID() {
		return new PlaceID(place);
	}

	public SliceID getSliceID() {
		return new SliceID(slice);
	}

	public UpdateStrategy getUpdateStrategy() {
		return updateStrategy;
	}

	public boolean getFollowExperimental() {
		return followExperimental;
	}

	/**
	 * Returns a copy, so callers cannot add or remove the profile's components.
	 */
	public List<ILorrotorInstallable> getComponents() {
		return new ArrayList<ILorrotorInstallable>(components);
	}

	public List<ILorrotorProfileConfiguration> getConfigurations() {
		return new ArrayList<ILorrotorProfileConfiguration>(configurations);
	}
}
