/*
 * Builds slice 2.0 from JSON, where a and c share repo/a/, b has repo/b/, and the fragment 2.0.1
 * adds repo/fix/ for b. It then checks which repositories a profile's components map to, and in
 * every case that the metadata and artifact repositories are equal.
 */
package com.lorrotor.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.google.gson.Gson;
import com.lorrotor.client.common.model.ClusterLocations;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.LorrotorInstallable;
import com.lorrotor.model.LorrotorProfile;
import com.lorrotor.model.Place;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.yim.core.util.ClusterLocationsExtractor;
import com.lorrotor.yim.core.util.PlatformUtil;

import java.net.URI;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/**
 * The repositories of a slice and its fragment that hold the components, and the team profile's
 * own repository in Lorrotor 6 mode.
 */
public class RepoLocationsTest {

	static final String SERVER = "http://localhost:1/";

	final ISlice slice = new Gson().fromJson("{\"id\":\"sample\",\"slices\":[{\"id\":\"2.0\",\"locations\":"
			+ "{\"a\":\"repo/a/\",\"b\":\"repo/b/\",\"c\":\"repo/a/\"},\"fragment\":{\"id\":\"2.0.1\",\"locations\":{\"b\":\"repo/fix/\"}}}]}",
			Place.class).init().getMatchingSlice(new SliceID("2.0"));

	@AfterEach
	public void reset() {
		System.clearProperty("LORROTOR_MONSOON_SERVER");
	}

	URI[] repos(String team, String... components) {
		// Set on every call and cleared by reset after each test, so the server property does not
		// leak into other tests.
		System.setProperty("LORROTOR_MONSOON_SERVER", SERVER);
		ILorrotorProfile profile = new Gson().fromJson("{\"id\":\"p-1\",\"team\":\"" + team + "\"}", LorrotorProfile.class);
		ClusterLocations clusters = ClusterLocationsExtractor.extractClusterLocations(profile,
				Arrays.asList(Arrays.stream(components).map(id -> new LorrotorInstallable(id, Version.emptyVersion))
						.toArray(LorrotorInstallable[]::new)),
				slice, new Monsoon(URI.create(SERVER), null));
		RepoLocations locations = new RepoLocations(clusters, PlatformUtil.getInstance());
		assertArrayEquals(locations.computeMetadataRepos(slice), locations.computeArtifactRepos(slice));
		return locations.computeMetadataRepos(slice);
	}

	@Test
	public void sliceAndFragmentLocationsOfTheComponents() {
		// a and c share repo/a/, which is listed once, and the unknown component adds nothing; b
		// adds repo/b/ and then the fragment's repo/fix/.
		assertArrayEquals(new URI[] { URI.create(SERVER + "repo/a/") }, repos("userdata", "a", "c", "unknown"));
		assertArrayEquals(new URI[] { URI.create(SERVER + "repo/a/"), URI.create(SERVER + "repo/b/"),
				URI.create(SERVER + "repo/fix/") }, repos("userdata", "a", "b"));
	}

	@Test
	public void teamProfileAddsItsRepository() {
		// A team other than userdata adds the profile's own repository under
		// team/<team>/profile/<id>, here team/acme/profile/p-1, after the component repositories.
		assertArrayEquals(new URI[] { URI.create(SERVER + "repo/a/"), URI.create(SERVER + "team/acme/profile/p-1") },
				repos("acme", "a"));
	}
}
