package com.lorrotor.client.common.model;

import com.lorrotor.model.ISlice;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Repository locations, kept per slice or fragment, in the order they were found.
 */
public class ClusterLocations {

	private final Map<ISlice, Set<URI>> locations = new HashMap<ISlice, Set<URI>>();

	public void add(ISlice slice, URI location) {
		Set<URI> set = locations.get(slice);
		if (set == null) {
			set = new LinkedHashSet<URI>();
			locations.put(slice, set);
		}
		set.add(location);
	}

	/**
	 * Empty for a slice with no locations.
	 */
	public Set<URI> getLocations(ISlice slice) {
		Set<URI> set = locations.get(slice);
		return set != null ? set : new LinkedHashSet<URI>();
	}
}
