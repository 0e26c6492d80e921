package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 9: the protected repository's downloads are answered with the signed-in user's credentials.
 * p2 asks the running launcher's own agent for them, so the launcher is a copy whose SELF agent
 * is set up by the self-update check.
 */
public class CredentialsIT {

	@Test
	public void signedInUserDownloadsFromProtectedRepository() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			harness.copyLauncher();
			harness.startServer();
			Path profile = harness.profile("private.lorrotor");
			LauncherHarness.edit(profile, "com.lorrotor.sample.editor", "com.lorrotor.sample.secure");
			Path secure = harness.instance("sample-private-1").resolve("secure.txt");

			LauncherHarness.Result result = harness.run("-Dlorrotor.monsoon.credentials=alice:wrong", profile.toString());
			assertEquals(1, result.dialogs.size());
			assertFalse(Files.exists(secure));

			result = harness.run("-Dlorrotor.monsoon.credentials=alice:wonderland", profile.toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.dialogs.isEmpty(), result.dialogs.toString());
			assertTrue(Files.exists(secure));
			assertFalse(harness.launched("sample-private-1").isEmpty());
		}
	}
}
