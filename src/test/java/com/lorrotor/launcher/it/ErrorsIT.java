/*
 * Runs the launcher against a copied server data folder and checks exit code, output and dialog
 * count for four failures in sequence. Later steps depend on the profile edits made before them.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 8: what the user is shown for a missing or broken profile, an unresolvable slice and a
 * failed provisioning.
 */
public class ErrorsIT {

	@Test
	public void errorsShownToTheUser() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			// The data is copied because a repository artifact is deleted later, which must leave
			// the stubs folder untouched.
			harness.copyData();
			harness.startServer();
			String server = "-DLORROTOR_MONSOON_SERVER=" + harness.uri();

			// A missing profile exits with 0 and only prints a message, with no dialog.
			LauncherHarness.Result result = harness.run(server, harness.work.resolve("missing.lorrotor").toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.output.contains("No profile provided."), result.output);
			assertTrue(result.dialogs.isEmpty(), result.dialogs.toString());

			result = harness.run(server, harness.write("broken.lorrotor", "no profile here\n").toString());
			assertEquals(0, result.exitCode);
			assertTrue(result.output.contains("not a profile"), result.output);
			assertEquals(1, result.dialogs.size());

			Path profile = harness.profile("private.lorrotor");
			LauncherHarness.edit(profile, "\"slice\":\"1.0\"", "\"slice\":\"9.9\"");
			// An unresolvable slice is the only case here with a nonzero exit.
			result = harness.run(profile.toString());
			assertNotEquals(0, result.exitCode);
			assertTrue(result.output.contains("Could not resolve the slice '9.9' of place 'sample'."), result.output);
			assertEquals(1, result.dialogs.size());

			// Restoring the slice and deleting the executable makes provisioning fail: the run
			// exits with 0, shows one dialog and never launches the product.
			LauncherHarness.edit(profile, "\"slice\":\"9.9\"", "\"slice\":\"1.0\"");
			Files.delete(harness.data.resolve("repo/platform-1.0/binary/com.lorrotor.sample.executable_1.0.0"));
			result = harness.run(profile.toString());
			assertEquals(0, result.exitCode);
			assertEquals(1, result.dialogs.size());
			assertTrue(Files.notExists(harness.instance("sample-private-1").resolve("launched.txt")));
		}
	}
}
