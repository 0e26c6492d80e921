/*
 * A server-described slice: component locations plus an optional fragment chain.
 */
package com.lorrotor.model;

import java.util.HashMap;
import java.util.Map;

public class Slice implements ISlice {

	/**
	 * Has no id, so isUndefined is true; returned when no slice matches.
	 */
	public static final Slice UNDEFINED = new Slice();

	private String id;
	private boolean experimental;
	private Map<String, String> locations = new HashMap<String, String>();
	private Slice fragment;
	/**
	 * Transient so Gson skips it; filled by setPlace through Place.init.
	 */
	private transient String place;

	/**
	 * Recurses so every fragment in the chain gets the same place.
	 */
	void setPlace(String place) {
		this.place = place;
		if (fragment != null) {
			fragment.setPlace(place);
		}
	}

	public SliceID getSliceID() {
		return new SliceID(id);
	}

	public PlaceID getPlaceId() {
		return new PlaceID(place);
	}

	public ISlice getSliceFragment() {
		return fragment;
	}

	public boolean isUndefined() {
		return id == null;
	}

	public boolean isExperimental() {
		return experimental;
	}

	public String getLocation(String componentId) {
		return locations.get(componentId);
	}
}
