package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 5: with the server down, an installed profile starts from the cache, a never installed one
 * gets the "never started before" message, and a shared profile is taken from its file.
 */
public class OfflineIT {

	@Test
	public void offlineStart() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			harness.startServer();
			Path profile = harness.profile("private.lorrotor");
			Path team = harness.profile("team.lorrotor");
			assertEquals(0, harness.run(profile.toString()).exitCode);
			assertFalse(harness.launched("sample-private-1").isEmpty());
			harness.stopServer();

			Files.delete(harness.instance("sample-private-1").resolve("launched.txt"));
			LauncherHarness.Result result = harness.run(profile.toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.dialogs.isEmpty(), result.dialogs.toString());
			assertTrue(String.join("\n", harness.launched("sample-private-1")).contains("org.eclipse.platform_1.0.0/splash.bmp"));

			result = harness.run(team.toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.output.contains("Using online profile of: " + team + " in offline mode."), result.output);
			assertEquals(1, result.dialogs.size());
			assertFalse(Files.exists(harness.instance("team-profile-1")));
		}
	}
}
