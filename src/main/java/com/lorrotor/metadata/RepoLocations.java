package com.lorrotor.metadata;

import com.lorrotor.client.common.model.ClusterLocations;
import com.lorrotor.model.ISlice;
import com.lorrotor.yim.core.util.PlatformUtil;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The p2 repositories to provision a slice from: the locations of the slice and of its fragment.
 */
public class RepoLocations {

	private final ClusterLocations clusters;

	public RepoLocations(ClusterLocations clusters, PlatformUtil platformUtil) {
		this.clusters = clusters;
	}

	public URI[] computeMetadataRepos(ISlice slice) {
		return computeRepos(slice);
	}

	/**
	 * Artifacts sit beside the metadata in the same repositories.
	 */
	public URI[] computeArtifactRepos(ISlice slice) {
		return computeRepos(slice);
	}

	private URI[] computeRepos(ISlice slice) {
		Set<URI> result = new LinkedHashSet<URI>();
		for (ISlice part = slice; part != null; part = part.getSliceFragment()) {
			result.addAll(clusters.getLocations(part));
		}
		return result.toArray(new URI[result.size()]);
	}
}
