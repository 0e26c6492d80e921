/*
 * Runs three ordered tests against one harness and server held in static fields. The first launch
 * provisions and records, the second needs that state unchanged, and the third edits the profile.
 * Running a test alone or in another order breaks the later ones, so the @Order values must stay.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 1 to 3: first launch of a private profile, relaunch unchanged, update after a change.
 */
@TestMethodOrder(OrderAnnotation.class)
public class PrivateProfileIT {

	static LauncherHarness harness;
	static Path profile;

	@BeforeAll
	public static void start() throws Exception {
		harness = new LauncherHarness();
		harness.startServer();
		profile = harness.profile("private.lorrotor");
	}

	@AfterAll
	public static void stop() throws Exception {
		harness.close();
	}

	/**
	 * Removing the previous launched.txt makes launched wait for this run's output instead of
	 * returning the old lines, since it waits while the file length is zero.
	 */
	static void edit(String from, String to) throws Exception {
		LauncherHarness.edit(profile, from, to);
		Files.deleteIfExists(harness.instance("sample-private-1").resolve("launched.txt"));
	}

	@Test
	@Order(1)
	public void firstLaunchProvisionsAndStartsTheProduct() throws Exception {
		LauncherHarness.Result result = harness.run(profile.toString());
		assertEquals(0, result.exitCode);
		assertTrue(result.output.contains("Using profile: " + profile), result.output);
		Path instance = harness.instance("sample-private-1");
		List<String> launched = harness.launched("sample-private-1");
		String args = "\n" + String.join("\n", launched);
		// The product receives -install and -configuration in the instance, the splash from the
		// pool's platform 1.0.0 bundle and the profile name for -showlocation, followed by the VM
		// arguments.
		assertTrue(args.contains("\n-install\n" + instance + "\n-configuration\n" + instance + "/configuration\n-showsplash\n"
				+ harness.pool + "/plugins/org.eclipse.platform_1.0.0/splash.bmp\n-showlocation\nSample Private Profile\n-vmargs\n"), args);
		assertTrue(args.contains("\n-Declipse.p2.data.area=" + harness.pool + "/p2\n"), args);
		// The profile id and file, the server URI and the launcher script reach the product as
		// yoxos system properties.
		assertTrue(args.contains("\n-Dyoxos.profiles=sample-private-1\n-Dyoxos.profile.file=" + profile + "\n"), args);
		assertTrue(args.contains("\n-DYOXOS_MONSOON_SERVER=" + harness.uri() + "\n"), args);
		assertTrue(args.contains("\n-Dyoxos.launcher=" + LauncherHarness.ROOT.resolve("bin/lorrotor-launcher") + "\n"), args);
		String p2 = harness.p2Profile("sample-private-1");
		assertTrue(p2.contains("id='org.eclipse.platform.ide' version='1.0.0'"), p2);
		assertTrue(p2.contains("id='com.lorrotor.yim.feature.group' version='1.0.0'"), p2);
		assertTrue(p2.contains("id='com.lorrotor.sample.editor' version='1.0.0'"), p2);
		// The instance's cache.xml records slice 1.0, the splash bundle version 1.0.0 and a
		// non-empty content hash.
		Properties cache = new Properties();
		cache.loadFromXML(new FileInputStream(instance.resolve("cache.xml").toFile()));
		assertEquals("1.0", cache.getProperty("previousSlice"));
		assertEquals("1.0.0", cache.getProperty("splashVersion"));
		assertFalse(cache.getProperty("content_hash").isEmpty());
	}

	@Test
	@Order(2)
	public void unchangedProfileStartsWithoutProvisioning() throws Exception {
		// Provisioning was skipped if the output has no Launching P2 line and the newest p2 state
		// is identical to the one before.
		String before = harness.p2Profile("sample-private-1");
		Files.delete(harness.instance("sample-private-1").resolve("launched.txt"));
		LauncherHarness.Result result = harness.run(profile.toString());
		assertEquals(0, result.exitCode);
		assertFalse(result.output.contains("Launching P2"), result.output);
		assertTrue(String.join("\n", harness.launched("sample-private-1")).contains("org.eclipse.platform_1.0.0/splash.bmp"));
		assertEquals(before, harness.p2Profile("sample-private-1"));
	}

	@Test
	@Order(3)
	public void changedProfileIsUpdated() throws Exception {
		// Adding a second component updates the installed profile with the viewer at 1.0.0.
		edit("\"components\":[{\"id\":\"com.lorrotor.sample.editor\",\"version\":\"0.0.0\"}]",
				"\"components\":[{\"id\":\"com.lorrotor.sample.editor\",\"version\":\"0.0.0\"},{\"id\":\"com.lorrotor.sample.viewer\",\"version\":\"0.0.0\"}]");
		assertEquals(0, harness.run(profile.toString()).exitCode);
		assertFalse(harness.launched("sample-private-1").isEmpty());
		String p2 = harness.p2Profile("sample-private-1");
		assertTrue(p2.contains("id='com.lorrotor.sample.viewer' version='1.0.0'"), p2);

		// Moving to slice 2.0 and dropping the editor upgrades the platform and viewer to that
		// slice's versions and uninstalls the editor.
		edit("\"slice\":\"1.0\"", "\"slice\":\"2.0\"");
		edit("{\"id\":\"com.lorrotor.sample.editor\",\"version\":\"0.0.0\"},", "");
		assertEquals(0, harness.run(profile.toString()).exitCode);
		assertTrue(String.join("\n", harness.launched("sample-private-1")).contains("org.eclipse.platform_2.0.0/splash.bmp"));
		p2 = harness.p2Profile("sample-private-1");
		assertTrue(p2.contains("id='org.eclipse.platform' version='2.0.0'"), p2);
		assertTrue(p2.contains("id='com.lorrotor.sample.viewer' version='1.1.1'"), p2);
		assertFalse(p2.contains("id='com.lorrotor.sample.editor'"), p2);
	}
}
