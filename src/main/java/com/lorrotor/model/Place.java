package com.lorrotor.model;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * A place and its slices, as the server describes them.
 */
public class Place {

	private String id;
	private List<Slice> slices = new ArrayList<Slice>();

	/**
	 * Tells each slice which place it belongs to; called once after reading.
	 */
	public Place init() {
		for (Slice slice : slices) {
			slice.setPlace(id);
		}
		return this;
	}

	/**
	 * Slice.UNDEFINED when the place has no slice of that id.
	 */
	public ISlice getMatchingSlice(SliceID sliceID) {
		for (Slice slice : slices) {
			if (slice.getSliceID().equals(sliceID)) {
				return slice;
			}
		}
		return Slice.UNDEFINED;
	}

	public ISlice getLatestSlice() {
		return getLatestSlice(false);
	}

	/**
	 * The slice with the highest version id; experimental slices count only when asked for.
	 * Slice.UNDEFINED when none qualifies.
	 */
	public ISlice getLatestSlice(boolean withExperimental) {
		ISlice result = Slice.UNDEFINED;
		for (Slice slice : slices) {
			if ((withExperimental || !slice.isExperimental()) && (result.isUndefined()
					|| Version.parseVersion(slice.getSliceID().getID())
							.compareTo(Version.parseVersion(result.getSliceID().getID())) > 0)) {
				result = slice;
			}
		}
		return result;
	}
}
