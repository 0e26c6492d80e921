package com.lorrotor.yim.core;

import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.osgi.framework.FrameworkUtil;

/**
 * Entry to the core services: the server connection and OSGi services.
 */
@SuppressWarnings("restriction")
public class YimPlugin {

	private static final OperationManager OPERATION_MANAGER = new OperationManager();

	public static OperationManager getOperationManager() {
		return OPERATION_MANAGER;
	}

	/**
	 * Null when no such service is registered.
	 */
	public static Object getOSGiService(String name) {
		return ServiceHelper.getService(FrameworkUtil.getBundle(YimPlugin.class).getBundleContext(), name);
	}
}
