/*
 * Tests slice resolution and profile parsing through LocalProfileFactory, using an IMonsoon that
 * answers from the served map, keyed by path. An empty map makes the server offline: ping is false
 * and open throws OfflineException. A missing key throws an IOException, as a 404 would. Each read
 * writes its JSON to the same temp file first.
 */
package com.lorrotor.yim.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrotor.model.ILocalProfile;
import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.IMonsoonTeamDB;
import com.lorrotor.model.persistence.OfflineException;
import com.lorrotor.model.services.ILorrotorCredentials;
import com.lorrotor.yim.core.profile.LocalProfileFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The slice rules and the profile file's parsing, against a server that answers from a map.
 */
public class SliceUtilTest {

	/**
	 * Lists three slices in order, with 3.0 marked experimental, so LATEST gives 2.0 unless
	 * experimental slices are followed or allowed.
	 */
	static final String PLACE = "{\"id\":\"sample\",\"slices\":[{\"id\":\"1.0\",\"locations\":{}},"
			+ "{\"id\":\"2.0\",\"locations\":{}},{\"id\":\"3.0\",\"experimental\":true,\"locations\":{}}]}";

	@TempDir
	Path dir;

	final Map<String, String> served = new HashMap<String, String>();

	final IMonsoon monsoon = new IMonsoon() {
		public URI getMonsoonURI() {
			return URI.create("http://localhost:1/");
		}

		public boolean ping() {
			return !served.isEmpty();
		}

		public ILorrotorConfiguration getConfiguration() {
			return null;
		}

		public IMonsoonTeamDB getTeamDB(String teamID) {
			// Ignores the latest argument and looks up each document id under
			// team/<team>/document/<id> in the served map.
			return (id, latest) -> open("team/" + teamID + "/document/" + id);
		}

		public boolean isAuthenticated() {
			return false;
		}

		public ILorrotorCredentials getCredentials() {
			return null;
		}

		public InputStream open(String path) throws IOException {
			// The offline check comes before the path check, so with an empty map every request
			// fails as offline and never as a 404.
			if (served.isEmpty()) {
				throw new OfflineException("down");
			}
			if (!served.containsKey(path)) {
				throw new IOException(path + ": 404");
			}
			return new ByteArrayInputStream(served.get(path).getBytes(StandardCharsets.UTF_8));
		}
	};

	/**
	 * Builds a full profile file with one component a at 1.0.0 and one launcherName configuration
	 * with the value x; the booleans are written unquoted.
	 */
	static String profile(String id, String team, boolean shared, String slice, String strategy, boolean experimental) {
		return "{\n\"MONSOON_URI\":\"http://localhost:1/\",\n\"id\":\"" + id + "\",\n\"team\":\"" + team + "\",\n\"shared\":"
				+ shared + ",\n\"name\":\"n\",\n\"place\":\"sample\",\n\"slice\":\"" + slice + "\",\n\"updateStrategy\":\""
				+ strategy + "\",\n\"followExperimental\":" + experimental
				+ ",\n\"components\":[{\"id\":\"a\",\"version\":\"1.0.0\"}],\n\"configurations\":[{\"id\":\"launcherName\",\"configuration\":\"x\"}]\n}\n";
	}

	ILocalProfile read(String text) throws IOException {
		File file = Files.write(dir.resolve("p.lorrotor"), text.getBytes(StandardCharsets.UTF_8)).toFile();
		return LocalProfileFactory.read(file, monsoon, false);
	}

	String resolve(String slice, String strategy, boolean follow, boolean experimentalFlag) throws Exception {
		// Serves the place on every call, so the server is online and the slice list is found
		// under place/sample.
		served.put("place/sample", PLACE);
		return SliceUtil.resolveSlice(read(profile("p", "userdata", false, slice, strategy, follow)), monsoon,
				experimentalFlag).getSliceID().getID();
	}

	@Test
	public void fixedAndLatestSlices() throws Exception {
		// FIXED keeps 1.0, and LATEST gives 2.0. It gives 3.0 only when the profile follows
		// experimental slices or the caller's flag allows them.
		assertEquals("1.0", resolve("1.0", "FIXED", false, false));
		assertEquals("2.0", resolve("1.0", "LATEST", false, false));
		assertEquals("3.0", resolve("1.0", "LATEST", true, false));
		assertEquals("3.0", resolve("1.0", "LATEST", false, true));
	}

	@Test
	public void experimentalSliceOnlyWhenAllowed() throws Exception {
		assertEquals("3.0", resolve("3.0", "FIXED", false, true));
		Exception e = assertThrows(UnresolvableSliceException.class, () -> resolve("3.0", "FIXED", false, false));
		assertTrue(e.getMessage().contains("slice '3.0' of place 'sample'"), e.getMessage());
	}

	@Test
	public void missingSliceOrPlaceIsUnresolvable() throws Exception {
		Exception e = assertThrows(UnresolvableSliceException.class, () -> resolve("9.9", "FIXED", false, false));
		assertTrue(e.getMessage().contains("slice '9.9' of place 'sample'"), e.getMessage());
		// Serving an unrelated key keeps the server online while the profile is read; removing
		// place/sample afterwards makes the place itself a 404.
		served.put("x", "");
		ILocalProfile profile = read(profile("p", "userdata", false, "1.0", "FIXED", false));
		served.remove("place/sample");
		assertThrows(UnresolvableSliceException.class, () -> SliceUtil.resolveSlice(profile, monsoon, false));
	}

	@Test
	public void profileFileParsing() throws Exception {
		ILocalProfile profile = read(profile("id-1", "userdata", false, "2.0", "LATEST", true));
		assertEquals("id-1", profile.getProfileID());
		assertEquals("2.0", profile.getLorrotorProfile().getSliceID().getID());
		assertEquals("LATEST", profile.getLorrotorProfile().getUpdateStrategy().name());
		assertEquals("a", profile.getLorrotorProfile().getComponents().get(0).getId());
		assertEquals("x", profile.getLorrotorProfile().getConfigurations().get(0).getConfiguration());
		// Text that is not JSON and JSON without an id are both rejected with an IOException.
		assertThrows(IOException.class, () -> read("this is not a profile"));
		assertThrows(IOException.class, () -> read("{\"name\":\"no id\"}"));
	}

	@Test
	public void sharedProfileComesFromTeamDatabaseWhileOnline() throws Exception {
		// The map is still empty, so the shared profile keeps the slice 1.0 from its file.
		ILocalProfile offline = read(profile("t-1", "acme", true, "1.0", "FIXED", false));
		assertEquals("1.0", offline.getLorrotorProfile().getSliceID().getID());
		served.put("team/acme/document/t-1", profile("t-1", "acme", true, "2.0", "FIXED", false));
		// With the team document served, the read takes slice 2.0 from that document instead of
		// the file's 1.0.
		ILocalProfile online = read(profile("t-1", "acme", true, "1.0", "FIXED", false));
		assertEquals("2.0", online.getLorrotorProfile().getSliceID().getID());
		ILocalProfile missing = read(profile("t-2", "acme", true, "1.0", "FIXED", false));
		// t-2 has no document while the server is online; the read itself succeeds, and the
		// failure surfaces only on getLorrotorProfile, as an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> missing.getLorrotorProfile());
	}
}
