/*
 * Launches a shared team profile four times and deletes launched.txt before each later run, so
 * each run must launch the instance again. Run two checks that nothing is provisioned when nothing
 * changed. Run three changes content.xml to 1.1.0 but restores its modification time, and p2 still
 * does not run. Run four moves the time ahead, after which p2 runs and the product is at 1.1.0.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

/**
 * Job 4: a shared team profile in Lorrotor 6 mode, up to date while its repository's
 * Last-Modified date stands still, even when its content changed.
 */
public class TeamProfileIT {

	@Test
	public void teamProfileFollowsItsRepository() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			Path repository = harness.copyData().resolve("team/acme/profile/team-profile-1/content.xml");
			harness.startServer();
			Path profile = harness.profile("team.lorrotor");
			Path launched = harness.instance("team-profile-1").resolve("launched.txt");

			LauncherHarness.Result result = harness.run(profile.toString());
			assertTrue(result.output.contains("Using referenced online profile of: " + profile), result.output);
			assertFalse(harness.launched("team-profile-1").isEmpty());
			String p2 = harness.p2Profile("team-profile-1");
			assertTrue(p2.contains("id='com.lorrotor.acme.product' version='1.0.0'"), p2);
			assertTrue(p2.contains("id='org.eclipse.platform.ide' version='1.0.0'"), p2);

			Files.delete(launched);
			result = harness.run(profile.toString());
			assertFalse(result.output.contains("Launching P2"), result.output);
			assertFalse(harness.launched("team-profile-1").isEmpty());

			FileTime date = Files.getLastModifiedTime(repository);
			LauncherHarness.edit(repository, "version='1.0.0'", "version='1.1.0'");
			LauncherHarness.edit(repository, "[0.0.0,1.0.0)", "[0.0.0,1.1.0)");
			// Restores the saved time, so the Last-Modified date stays the same even though the
			// content now names 1.1.0.
			Files.setLastModifiedTime(repository, date);
			Files.delete(launched);
			result = harness.run(profile.toString());
			assertFalse(result.output.contains("Launching P2"), result.output);
			assertFalse(harness.launched("team-profile-1").isEmpty());

			// Adds 60000 ms, one minute, to the saved time; an HTTP Last-Modified header carries
			// only whole seconds, so a shift of under a second could be lost.
			Files.setLastModifiedTime(repository, FileTime.fromMillis(date.toMillis() + 60000));
			Files.delete(launched);
			result = harness.run(profile.toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.output.contains("Launching P2"), result.output);
			assertFalse(harness.launched("team-profile-1").isEmpty());
			p2 = harness.p2Profile("team-profile-1");
			assertTrue(p2.contains("id='com.lorrotor.acme.product' version='1.1.0'"), p2);
		}
	}
}
