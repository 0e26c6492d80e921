package com.lorrotor.model.services;

/**
 * Stand-in for the sign-in service, which is not rebuilt: the setting
 * "lorrotor.monsoon.credentials" (user:password) names the signed-in user.
 */
public class SettingCredentials implements ILorrotorCredentials {

	public static final String PROP_CREDENTIALS = "lorrotor.monsoon.credentials";

	private final String userName;
	private final String password;

	private SettingCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Null when nobody is signed in.
	 */
	public static ILorrotorCredentials fromSetting() {
		String value = System.getProperty(PROP_CREDENTIALS);
		int pos = value == null ? -1 : value.indexOf(':');
		if (pos < 0) {
			return null;
		}
		return new SettingCredentials(value.substring(0, pos), value.substring(pos + 1));
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
