package com.lorrotor.launcher;

import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.yim.core.YimPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Plugin activator. The static instance exists only between start and stop, so static helpers that
 * call getDefault work only then. log falls back to stderr otherwise.
 */
public class LorrotorLauncher extends Plugin {

	public static final String PLUGIN_ID = "com.lorrotor.launcher";

	/***********************************************************
	 * Properties that can be passed to the VM at the command line at the top
	 * level or in eclipse.ini (outside of eclispe arguments)
	 ***********************************************************/
	public static final String MODE_FROM_FILE = "FROM_FILE";

	/*
	 * Properties for the launcher that can be passed to the java runtime at
	 * startup
	 */
	// this can be a direct reference to the java vm that should be forced into
	// use
	public static final String PROP_LORROTOR_JAVA_VM = "lorrotor.java.vm";

	// alternatively this can be a reference to an application, with optional
	// command line args, that should be launched to bootstrap the java vm
	// a system property must be provided in this form
	// -Dyoxos.java.launch="/full/path/to/java.exe"
	// -Dyoxos.java.launch="/full/path/to/javaw.exe -J-Xms128m -J-Xmx255m"
	public static final String PROP_LORROTOR_JAVA_LAUNCH = "lorrotor.java.launch";

	public static final String PROP_LORROTOR_FORCE_INSTALL_EVERYTHING = "lorrotor.force.install.everything";

	public static final String PROP_LORROTOR_LAUNCHER_SKIP_LAUNCHER_UPDATES = "lorrotor.launcher.skip.launcher.updates";

	// should the launcher just install updates without asking the user?
	public static final String PROP_LORROTOR_AUTO_SELF_UPDATE = "lorrotor.auto.self.update";

	// should the launcher skip the license agreement step?
	public static final String PROP_LORROTOR_SKIP_LICENSE = "lorrotor.skip.license";

	public static final String PROP_LORROTOR_DEBUG_SWT = "lorrotor.debug.swt";

	public static final String PROP_LORROTOR_PRODUCT = "lorrotor.product";

	public static final String MONSOON_URI = "LORROTOR_MONSOON_SERVER";

	public static final String LORROTOR_LAUNCHER_UPDATE_SITE = "lorrotor.launcher.update.site";

	/**
	 * When running the launcher from the commandline or otherwise,
	 * flexibility in providing where data associated with p2 is placed is
	 * required. This points to the the location which should be used to
	 * contain p2 related data and is passed down to the underlying p2 APIs used
	 * "/tmp/lorrotorLauncherPool"
	 */
	public static final String PROP_LORROTOR_POOL_P2_DATA_AREA = "lorrotor.pool.p2.data.area";

	/**
	 * Can provide the bootstraping method that will be used. Takes one of the
	 * following values: "FROM_RESOURCE" / "FROM_URL" / "FROM_FILE" (default).
	 * "NONE" can be specified if no bootstrapping is required and the launcher
	 * is in a state to run directly.
	 */
	public static final String PROP_LORROTOR_MODE = "lorrotor.mode";

	private static final String LAUNCHER_PROPERTIES_FILE = "launcher.properties";
	private static final String EMPTY_STRING = "";
	private static final String PROFILES = "PROFILES";

	private static LorrotorLauncher plugin;
	private static Image[] shellImages;

	private LaunchedRTConfiguration launchedRTConfiguration = new LaunchedRTConfiguration();

	/**
	 * startTime is shared static state. stopClock logs the milliseconds since the last startClock,
	 * or since the epoch if startClock was never called.
	 */
	public static void startClock() {
		startTime = System.currentTimeMillis();
	}

	public static void stopClock(String mesg) {
		long current = System.currentTimeMillis();
		log(mesg + ": " + (current - startTime));
	}

	private static long startTime;

	public static LorrotorLauncher getDefault() {
		return plugin;
	}

	/**
	 * The images are created once and cached until stop disposes them. The display passed on later
	 * calls is ignored.
	 */
	public static Image[] getShellImages(Display display) {
		if (shellImages == null) {
			shellImages = new Image[] {
					imageFromPlugin(display, "images/launcher_1_256x256x32.png"),
					imageFromPlugin(display, "images/launcher_2_128x128x32.png"),
					imageFromPlugin(display, "images/launcher_3_48x48x32.png"),
					imageFromPlugin(display, "images/launcher_4_32x32x32.png"),
					imageFromPlugin(display, "images/launcher_5_16x16x32.png") };
		}
		return shellImages;
	}

	/**
	 * Always logs at ERROR severity to the plugin log while the plugin is active, with a null
	 * message shown as "[No details]". Without a plugin instance it prints the raw message and any
	 * stack trace to stderr.
	 */
	public static void log(String msg, Throwable thr) {
		if (getDefault() != null) {
			String message = msg == null ? "[No details]" : msg;
			IStatus status = new Status(IStatus.ERROR, PLUGIN_ID,
					IStatus.ERROR, message, thr);
			getDefault().getLog().log(status);
		} else {
			System.err.println(msg);
			if (thr != null) {
				thr.printStackTrace(System.err);
			}
		}
	}

	public static void log(String msg) {
		log(msg, null);
	}

	public static Image imageFromPlugin(Display display, String partialPath) {

		Path path = new Path(partialPath);
		// The plugin must be started, since getDefault() is null otherwise.
		Bundle bundle = getDefault().getContext().getBundle();

		return imageFromBundle(display, partialPath, path, bundle);
	}

	// falls back to a small red placeholder image if the image cannot be read
	private static Image imageFromBundle(Display display, String partialPath,
			Path path, Bundle bundle) {
		Image result = null;
		URL imageURL = bundle == null ? null : FileLocator.find(bundle, path, null);

		if (bundle != null) {
			try {
				if (imageURL != null) {
					BufferedInputStream bis = new BufferedInputStream(
							imageURL.openStream());
					result = new Image(null, bis);
					bis.close();
				}
			} catch (IOException ioe) {
				log("Could not read image: " + partialPath + " from bundle "
						+ bundle, ioe);
			}

		} else {
			log("Could not read image: " + partialPath
					+ " - Bundle was not found/null");
		}
		// The fallback is a 6x6, 1-bit image whose only palette entry is red, so every pixel is
		// red. It is created on the given display, unlike bundle images, which use a null device.
		if (result == null) {
			PaletteData palette = new PaletteData(
					new RGB[] { new RGB(255, 0, 0) });
			ImageData data = new ImageData(6, 6, 1, palette);
			result = new Image(display, data);
		}
		return result;

	}

	public static Image imageFromOtherPlugin(Display display, String bundleId,
			String partialPath) {

		Bundle bundle = null;
		// Matches by prefix and keeps the last match in bundle order, so a bundleId that is a
		// prefix of several names picks the later one.
		for (Bundle b : getDefault().getContext().getBundles()) {
			if (b.getSymbolicName().startsWith(bundleId)) {
				bundle = b;
			}
		}
		Path path = new Path(partialPath);
		return imageFromBundle(display, partialPath, path, bundle);
	}

	private BundleContext context;

	private PackageAdmin packageAdmin = null;
	private ServiceReference packageAdminRef = null;
	private Properties properties;
	private Monsoon monsoon;

	/***********************************************************
	 * Main Plugin Interface
	 ***********************************************************/

	public String[] getPreselectedProfileIds() {
		// Returns an empty array when PROFILES is unset or blank. Otherwise the value is split on
		// commas without trimming, so "a, b" gives "a" and " b".
		String[] result = new String[] {};
		String value = System.getProperty(PROFILES, EMPTY_STRING);
		if (value.trim().length() > 0) {
			result = value.split(",");
		}
		return result;
	}

	public Properties getProperties() throws IOException {
		// Loaded once from the bundle data area and then cached, so edits stay in memory until
		// saveProperties writes them.
		if (properties == null) {
			properties = loadFromFile();
		}
		return properties;
	}

	public void saveProperties() throws IOException {
		// Nothing is written if getProperties was never called.
		if (properties != null) {
			File file = context.getDataFile(LAUNCHER_PROPERTIES_FILE);
			if (file == null) {
				throw new IOException(
						"The platform does not have file system support.");
			}
			String comment = "Written by com.lorrotor.launcher.LorrotorLauncher";

			try (FileOutputStream out = new FileOutputStream(file)) {
				properties.store(out, comment);
			}

		}
	}
	
	public String getLauncherVersion() {
		String bundleVersion = getContext().getBundle().getVersion().toString();
		// eclipse.buildId, when set, takes precedence over the bundle version.
		return System.getProperty("eclipse.buildId", bundleVersion);

	}

	/**
	 * Returns the first bundle with the given symbolic name that is neither
	 * installed-only nor uninstalled, or <code>null</code> if no such bundle
	 * is found or the package admin service is not available.
	 * 
	 * @param symbolicName
	 *            the symbolic name to search for
	 * @return the matching bundle
	 */
	public Bundle getBundle(String symbolicName) {
		if (packageAdmin == null) {
			return null;
		}
		Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
		if (bundles == null) {
			return null;
		}
		// Return the first bundle that is not installed or uninstalled
		for (int i = 0; i < bundles.length; i++) {
			// INSTALLED and UNINSTALLED are separate bit flags, so any other state, such as
			// RESOLVED or ACTIVE, passes.
			if ((bundles[i].getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0) {
				return bundles[i];
			}
		}
		return null;
	}

	public BundleContext getContext() {
		return context;
	}

	public IMonsoon getMonsoon() {
		if (monsoon == null) {
			// Looked up once and cached. The cast fails if the operation manager returns another
			// IMonsoon implementation.
			monsoon = (Monsoon) YimPlugin.getOperationManager().getMonsoon();
		}
		return monsoon;
	}

	/***********************************************************
	 * Bundle LifeCycle
	 ***********************************************************/

	@Override
	public void start(BundleContext aContext) throws Exception {
		super.start(aContext);
		context = aContext;
		// plugin is published before PackageAdmin is looked up, so getBundle returns null until
		// packageAdmin is assigned.
		plugin = this;
		packageAdminRef = context.getServiceReference(PackageAdmin.class
				.getName());
		packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
	}

	@Override
	public void stop(BundleContext aContext) throws Exception {
		// Saving comes first, while context is still set, because saveProperties needs it to
		// locate the data file.
		saveProperties();
		context.ungetService(packageAdminRef);
		packageAdmin = null;
		packageAdminRef = null;
		plugin = null;
		// Disposing the images and clearing the cache lets a later start recreate them on a live
		// display.
		if (shellImages != null) {
			for (Image image : shellImages) {
				image.dispose();
			}
			shellImages = null;
		}
		super.stop(aContext);
	}

	/***********************************************************
	 * Details
	 ***********************************************************/

	private Properties loadFromFile() throws IOException {
		Properties result = new Properties();
		// A missing file, or no file system support, yields empty properties.
		File file = context.getDataFile(LAUNCHER_PROPERTIES_FILE);
		if ((file != null) && (file.exists())) {
			try (FileInputStream in = new FileInputStream(file)) {
				result.load(in);
			}
		}
		return result;
	}

	public LaunchedRTConfiguration getLaunchedRuntimeConfiguration() {
		return this.launchedRTConfiguration;
	}

}
