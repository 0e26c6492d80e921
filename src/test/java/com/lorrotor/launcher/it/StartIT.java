/*
 * Runs the launcher with no arguments and then with a plain text file in place of a profile. Both
 * runs must exit with 0: the first after printing the 1.0.0 start banner, the second without
 * opening any dialog.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Started with no server known, the launcher quits quietly.
 */
public class StartIT {

	@Test
	public void noServerKnownExitsQuietly() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			LauncherHarness.Result result = harness.run();
			assertEquals(0, result.exitCode);
			assertTrue(result.output.contains("Starting Launcher: 1.0.0"), result.output);
			result = harness.run(harness.write("notes.txt", "hello").toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.dialogs.isEmpty(), result.dialogs.toString());
		}
	}
}
