/*
 * First has the start script install a profile with both editor and viewer. It then edits the file
 * to drop the viewer and to move from slice 1.0 to 2.0, so the services see pending updates and a
 * removed IU. Next it starts an Equinox in this JVM on the built launcher's bundles and checks
 * that the plugin's properties survive a bundle restart. Finally it installs a generated bundle
 * that runs ServicesCheck inside the framework and asserts every entry of the returned map.
 */
package com.lorrotor.launcher.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Job 10: the launcher bundle's services, called by another bundle inside an Equinox started
 * from the built launcher folder, on a profile that the start script installed.
 */
public class ServicesIT {

	/**
	 * Searches linearly by symbolic name; if no bundle matches it returns null, and the caller's
	 * start() would then throw a NullPointerException.
	 */
	static Bundle find(BundleContext context, String name) {
		for (Bundle bundle : context.getBundles()) {
			if (name.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Goes through reflection on the bundle's own class loader, because the test's
	 * LorrotorLauncher class is a different class from the one loaded inside Equinox.
	 */
	static Properties properties(Bundle launcher) throws Exception {
		Class<?> type = launcher.loadClass("com.lorrotor.launcher.LorrotorLauncher");
		Object plugin = type.getMethod("getDefault").invoke(null);
		return (Properties) type.getMethod("getProperties").invoke(plugin);
	}

	/**
	 * A bundle holding ServicesCheck that requires the launcher bundle and what the check uses.
	 */
	static Path checkBundle(Path dir) throws Exception {
		// JarOutputStream writes the manifest as the jar's first entry. The only other entry is
		// ServicesCheck's class file, copied from the test class path, so every class the check
		// uses must come through the required bundles or the imported package.
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "com.lorrotor.launcher.check");
		attributes.putValue("Require-Bundle", "com.lorrotor.launcher,org.eclipse.equinox.common,org.eclipse.equinox.p2.core,"
				+ "org.eclipse.equinox.p2.engine,org.eclipse.equinox.p2.metadata,org.eclipse.swt");
		attributes.putValue("Import-Package", "org.osgi.framework");
		Path jar = dir.resolve("check.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
			String name = ServicesCheck.class.getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(name));
			out.write(ServicesCheck.class.getClassLoader().getResourceAsStream(name).readAllBytes());
		}
		return jar;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void servicesForCallersOfThePlugin() throws Exception {
		try (LauncherHarness harness = new LauncherHarness()) {
			harness.startServer();
			Path profile = harness.profile("private.lorrotor");
			String editor = "{\"id\":\"com.lorrotor.sample.editor\",\"version\":\"0.0.0\"}";
			String both = editor + ",{\"id\":\"com.lorrotor.sample.viewer\",\"version\":\"0.0.0\"}";
			LauncherHarness.edit(profile, editor, both);
			assertEquals(0, harness.run(profile.toString()).exitCode);
			LauncherHarness.edit(profile, both, editor);
			LauncherHarness.edit(profile, "\"slice\":\"1.0\"", "\"slice\":\"2.0\"");

			Path launcher = LauncherHarness.ROOT.resolve("target/launcher");
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("osgi.install.area", launcher.toUri().toString());
			properties.put("osgi.configuration.area", harness.work.resolve("configuration").toUri().toString());
			// Only the simpleconfigurator is started directly, and it installs the rest from the
			// built launcher's bundles.info. The configuration area lives in the work folder, so
			// -clean starts each run from an empty cache there.
			properties.put("osgi.bundles", "reference:" + Files.list(launcher.resolve("plugins"))
					.filter(p -> p.getFileName().toString().startsWith("org.eclipse.equinox.simpleconfigurator_"))
					.findFirst().get().toUri() + "@1:start");
			properties.put("org.eclipse.equinox.simpleconfigurator.configUrl",
					launcher.resolve("configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toUri().toString());
			// ignoreApp keeps EclipseStarter from running an application, and noShutdown keeps the
			// framework alive after startup returns, so the test can call into it.
			properties.put("eclipse.ignoreApp", "true");
			properties.put("osgi.noShutdown", "true");
			properties.put("p2.httpRule", "allow");
			EclipseStarter.setInitialProperties(properties);
			BundleContext context = EclipseStarter.startup(new String[] { "-clean" }, null);
			try {
				Bundle bundle = find(context, "com.lorrotor.launcher");
				bundle.start();
				// Sets lastProfile and then stops and starts the bundle, which checks that the
				// plugin's properties persist across its own restart.
				properties(bundle).setProperty("lastProfile", "sample-private-1");
				bundle.stop();
				bundle.start();
				assertEquals("sample-private-1", properties(bundle).getProperty("lastProfile"));

				Bundle check = context.installBundle(checkBundle(harness.work).toUri().toString());
				// The class is loaded through the check bundle, so it links against the launcher
				// classes inside Equinox; only java.util types such as Function, String and Map
				// cross between the two class loaders.
				Map<String, String> result = ((Function<String[], Map<String, String>>) check
						.loadClass(ServicesCheck.class.getName()).getConstructor().newInstance())
								.apply(new String[] { harness.pool.toString(), profile.toString(), harness.uri() });
				assertEquals(null, result.get("error"));
				assertEquals("[a,  b]", result.get("preselected"));
				assertEquals("org.eclipse.swt", result.get("bundle"));
				assertEquals("256 128 48 32 16", result.get("images"));
				assertEquals("true false true 2.0.0", result.get("helper"));
				assertEquals("[com.lorrotor.sample.editor 1.1.0]", result.get("updates"));
				assertEquals("[com.lorrotor.sample.viewer 1.0.0]", result.get("removed"));
				assertEquals("true [com.lorrotor.sample.editor 1.1.0, org.eclipse.platform.ide 2.0.0]", result.get("reconcile"));
				assertEquals("true [com.lorrotor.sample.viewer 1.1.0]", result.get("optional"));
			} finally {
				// Runs even after a failed assertion, so the framework does not outlive the test.
				EclipseStarter.shutdown();
			}
		}
	}
}
