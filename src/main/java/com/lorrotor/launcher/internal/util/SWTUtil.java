/*
 * Reports whether SWT runs on a Mac windowing system, either carbon or cocoa.
 */
package com.lorrotor.launcher.internal.util;

import org.eclipse.swt.SWT;

public final class SWTUtil {

	public static final boolean isMac() {
		String ws = SWT.getPlatform();
		if ("carbon".equals(ws) || "cocoa".equals(ws)) {
			return true;
		}

		return false;
	}

}
