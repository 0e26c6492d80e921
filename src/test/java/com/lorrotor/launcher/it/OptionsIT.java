/*
 * Drives one profile through successive launches that each add options, and checks the lines the
 * product records and the pool's p2 profile. The steps share the instance and the edited profile,
 * so their order matters, and the first run provisions the instance the later runs reuse.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/**
 * Job 7: the launch options and the profile's launching configuration reach the product.
 */
public class OptionsIT {

	@Test
	public void optionsReachTheProduct() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			harness.startServer();
			Path profile = harness.profile("private.lorrotor");
			// Adds a launching configuration whose [program], [vm] and [env] sections must show up
			// as -foo bar, -Dlaunch.vm=yes and GREETING=hello.
			LauncherHarness.edit(profile, "\"configurations\":[]", "\"configurations\":[{\"id\":\"launching\",\"configuration\":"
					+ "\"[program]\\n-foo\\nbar\\n[vm]\\n-Dlaunch.vm=yes\\n[env]\\nGREETING=hello\"}]");
			Path instance = harness.instance("sample-private-1");
			assertEquals(0, harness.run(profile.toString()).exitCode);
			assertFalse(harness.launched("sample-private-1").isEmpty());

			// -clear forces provisioning again, which shows as the Launching P2 line.
			LauncherHarness.Result result = harness.run(profile.toString(), "-clear");
			assertTrue(result.output.contains("Launching P2"), result.output);

			LauncherHarness.edit(profile, "\"slice\":\"1.0\"", "\"slice\":\"3.0\"");
			Path workspace = Files.createDirectories(harness.work.resolve("ws"));
			// Expected mapping: -Dlorrotor.java.vm becomes -vm with bin/java appended, -clean adds
			// -refresh, -yoxosws becomes -data, and -debug:address becomes -Xdebug with -Xrunjdwp.
			// The proxy options pass through unchanged.
			result = harness.run("-Dlorrotor.java.vm=/opt/jdk", profile.toString(), "-experimental", "-clean",
					"-debug:address=5005", "-yoxosws", workspace.toString(), "-lorrotor.http.host", "proxy.example",
					"-lorrotor.http.port", "3128");
			assertEquals(0, result.exitCode);
			String launched = "\n" + String.join("\n", harness.launched("sample-private-1")) + "\n";
			assertTrue(launched.startsWith("\n-vm\n/opt/jdk/bin/java\n-clean\n-refresh\n-data\n" + workspace + "\n-install\n"), launched);
			assertTrue(launched.contains("org.eclipse.platform_2.0.0/splash.bmp"), launched);
			assertTrue(launched.contains("\n-lorrotor.http.host\nproxy.example\n-lorrotor.http.port\n3128\n"), launched);
			assertTrue(launched.contains("\n-foo\nbar\n-vmargs\n"), launched);
			assertTrue(launched.contains("\n-Xdebug\n-Xrunjdwp:address=5005\n-Dlaunch.vm=yes\n"), launched);
			assertTrue(launched.contains("\nGREETING=hello\n"), launched);

			// A java launch takes the -startup jar from eclipse.ini and runs it with -jar. VM
			// arguments such as the splash path come first, and no -vmargs appears.
			Files.write(instance.resolve("eclipse.ini"), "-startup\nplugins/launcher.jar\n".getBytes(StandardCharsets.UTF_8));
			Files.delete(instance.resolve("launched.txt"));
			result = harness.run("-Dlorrotor.java.launch=true", "-Dlorrotor.java.vm=" + instance.resolve("eclipse"),
					profile.toString(), "-experimental");
			launched = "\n" + String.join("\n", harness.launched("sample-private-1")) + "\n";
			assertTrue(launched.startsWith("\n-Dosgi.splashPath=file://"), launched);
			assertTrue(launched.contains("\n-jar\nplugins/launcher.jar\n-install\n"), launched);
			assertFalse(launched.contains("-vmargs"), launched);

			// -Dlorrotor.product replaces the installed root, so the p2 profile holds the
			// executable at 2.0.0 and no platform IDE.
			harness.run("-Dlorrotor.product=com.lorrotor.sample.executable", profile.toString(), "-experimental", "-clear");
			String p2 = harness.p2Profile("sample-private-1");
			assertTrue(p2.contains("id='com.lorrotor.sample.executable' version='2.0.0'"), p2);
			assertFalse(p2.contains("id='org.eclipse.platform.ide'"), p2);

			Files.copy(instance.resolve("eclipse"), instance.resolve("product"), StandardCopyOption.COPY_ATTRIBUTES);
			// A launcherName configuration makes the launcher run the copied executable named
			// product.
			LauncherHarness.edit(profile, "{\"id\":\"launching\"", "{\"id\":\"launcherName\",\"configuration\":\"product\"},{\"id\":\"launching\"");
			result = harness.run(profile.toString(), "-experimental");
			assertTrue(result.output.contains(instance.resolve("product") + " -install "), result.output);
		}
	}
}
