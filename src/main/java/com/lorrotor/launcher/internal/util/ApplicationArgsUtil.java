package com.lorrotor.launcher.internal.util;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.yim.core.YimPlugin;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Helpers for reading launcher command-line arguments.
 */
public class ApplicationArgsUtil {

	/**
	 * The value after the last "-yoxosws" wins. A trailing flag with no value is ignored, and the
	 * result is null when the flag is absent.
	 */
	public static String getLorrotorWorkspace(String[] args) {
		String result = null;
		for (int i = 0; i < args.length; i++) {
			if ("-yoxosws".equals(args[i]) && i + 1 < args.length) {
				result = args[i + 1];
			}
		}

		return result;
	}

	/**
	 * This method finds the correct local profile (descriptor).
	 * 
	 * <p>
	 * An argument is accepted if it is an existing <code>.lorrotor</code> file,
	 * or an existing <code>.yoxosws</code> directory containing a
	 * <code>.lorrotor</code> file.
	 * 
	 * @param args list of the arguments
	 * @return <code>IPath</code> object pointed to a local profile (descriptor), or <code>null</code> if none was found.
	 */
	public static IPath findValidProfilePath(List<String> args) {

		IPath localProfilePath = null;
		String extension = null;
		File file = null;
		// Arguments are tried in list order and the first match returns. Relative paths are made
		// absolute against the current directory.
		for (String arg : args) {
			localProfilePath = new Path(arg);
			extension = localProfilePath.getFileExtension();
			file = localProfilePath.toFile();

			// try to find the command line option which describes the profile
			if (extension != null && extension.equals("lorrotor") && file.isFile()) {
				LorrotorLauncher.log("Profile argument found: " + arg);
				return new Path(file.getAbsolutePath());
			}

			// try to find the command line option which describes the workspace
			if (extension != null && extension.equals("yoxosws") && file.isDirectory()) {
				LorrotorLauncher.log("Lorrotor workspace argument found: " + arg);
				// Only regular files with the "lorrotor" extension are accepted. listFiles gives no
				// ordering guarantee, so with several matches the one chosen depends on the file
				// system.
				File[] foundFiles = file.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						boolean result = false;

						if (pathname.isFile()) {
							String fileName = pathname.getName();
							Path filePath = new Path(fileName);
							String fileNameExtension = filePath.getFileExtension();

							result = "lorrotor".equals(fileNameExtension);
						}

						return result;
					}
				});

				// just use the first .lorrotor file in the folder
				if (foundFiles != null && foundFiles.length > 0) {
					return new Path(foundFiles[0].getAbsolutePath());
				}
			}
		}
		return null;
	}
	
	/**
	 * This method is used to get all args of the complete Lorrotor launcher, which are send from the user.
	 * 
	 * @param context
	 * @return an String array which all args within.
	 */
	public static String[] getArgs(IApplicationContext context) {

		@SuppressWarnings("unchecked")
		Map arguments = context.getArguments();
		Object argsArray = arguments.get("application.args");
		
		String[] appArgs = new String[0];
		// A missing or non-String[] "application.args" entry is treated as no application
		// arguments.
		if (argsArray instanceof String[]) {
			appArgs = (String[]) argsArray;
		}
		
		EnvironmentInfo environmentInfo = (EnvironmentInfo) YimPlugin.getOSGiService(EnvironmentInfo.class.getName());
		String[] frameworkArgs = environmentInfo.getFrameworkArgs();
		String[] nonFrameworkArgs = environmentInfo.getNonFrameworkArgs();
		
		// The order is application, then framework, then non-framework arguments; duplicates are
		// kept.
		String [] args = new String[appArgs.length + frameworkArgs.length + nonFrameworkArgs.length];
		System.arraycopy(appArgs, 0, args, 0, appArgs.length);
		System.arraycopy(frameworkArgs, 0, args, appArgs.length, frameworkArgs.length);
		System.arraycopy(nonFrameworkArgs, 0, args, appArgs.length + frameworkArgs.length, nonFrameworkArgs.length);
		
		return args;
	}

}
