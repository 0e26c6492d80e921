package com.lorrotor.launcher.ui;

/**
 * Resource paths for the launcher icon in five sizes, largest first, each with 32 bits per pixel.
 */
public interface LauncherImages
{
	/**
	 * Launcher Icon (256 x 256 x 32)
	 */
	public static final String LAUNCHER256_ICON = "images/launcher_1_256x256x32.png";
	
	/**
	 * Launcher Icon (128 x 128 x 32)
	 */
	public static final String LAUNCHER128_ICON = "images/launcher_2_128x128x32.png";

	/**
	 * Launcher Icon (48 x 48 x 32)
	 */
	public static final String LAUNCHER48_ICON = "images/launcher_3_48x48x32.png";
	
	/**
	 * Launcher Icon (32 x 32 x 32)
	 */
	public static final String LAUNCHER32_ICON = "images/launcher_4_32x32x32.png";
	
	/**
	 * Launcher Icon (16 x 16 x 32)
	 */
	public static final String LAUNCHER16_ICON = "images/launcher_5_16x16x32.png";
}
