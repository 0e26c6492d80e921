/*
 * Runs a copied launcher twice against the test server. The first run skips launcher updates, and
 * the test checks that there is no restart and that SELF stays at product 1.0.0. The second run is
 * a normal one, and the test checks that the launcher restarts, that SELF moves to 1.0.1 and that
 * the sample profile is still launched.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 6: a copy of the built launcher updates its own SELF profile from the launcher repository
 * that the server names, exits with 23 and is started again by the start script.
 */
public class SelfUpdateIT {

	/**
	 * Passes the SELF registry folder of the copied launcher to LauncherHarness.newestState; the
	 * assertions then search that text for the product IU's id and version.
	 */
	static String self(Path launcher) throws Exception {
		return LauncherHarness.newestState(launcher.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/SELF.profile"));
	}

	@Test
	public void launcherUpdatesItselfAndRestarts() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			Path launcher = harness.copyLauncher();
			harness.startServer();
			Path profile = harness.profile("private.lorrotor");

			LauncherHarness.Result result = harness.run("-Dlorrotor.launcher.skip.launcher.updates=true", profile.toString());
			assertFalse(result.output.contains("Restarting with"), result.output);
			assertTrue(self(launcher).contains("id='com.lorrotor.launcher.product' version='1.0.0'"));

			result = harness.run(profile.toString());
			assertEquals(0, result.exitCode);
			// Splitting on the banner yields one more piece than there are matches, so 2 means the
			// launcher started exactly twice: once before the restart and once after it.
			assertEquals(2, result.output.split("Starting Launcher").length - 1, result.output);
			assertTrue(result.output.contains("Restarting with"), result.output);
			assertTrue(self(launcher).contains("id='com.lorrotor.launcher.product' version='1.0.1'"));
			assertTrue(Files.isRegularFile(launcher.resolve("configuration/cache.xml")));
			assertFalse(harness.launched("sample-private-1").isEmpty());
		}
	}
}
