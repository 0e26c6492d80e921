package com.lorrotor.lib;

import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Reads the command line that started the running launcher.
 */
public class CommandLineUtil {

	/**
	 * The argument that follows the last occurrence of the flag, or null.
	 */
	public static String getCommandLineArgValue(String flag) {
		BundleContext context = FrameworkUtil.getBundle(CommandLineUtil.class).getBundleContext();
		ServiceReference<EnvironmentInfo> reference = context.getServiceReference(EnvironmentInfo.class);
		String[] args = context.getService(reference).getCommandLineArgs();
		context.ungetService(reference);
		String result = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if (flag.equals(args[i])) {
				result = args[i + 1];
			}
		}
		return result;
	}
}
