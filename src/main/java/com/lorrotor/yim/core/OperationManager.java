/*
 * Keeps one server connection and replaces it when the configured server changes.
 */
package com.lorrotor.yim.core;

import com.lorrotor.model.persistence.IMonsoon;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.model.services.SettingCredentials;

import java.net.URI;

/**
 * Holds the one Monsoon for the server that LORROTOR_MONSOON_SERVER names.
 */
public class OperationManager {

	private Monsoon monsoon;

	public synchronized IMonsoon getMonsoon() {
		URI uri = Monsoon.getMonsoonURIFromSystemProperty();
		// Credentials are read only when a new Monsoon is built, so a changed setting alone keeps
		// the old ones.
		if (monsoon == null || !monsoon.getMonsoonURI().equals(uri)) {
			monsoon = new Monsoon(uri, SettingCredentials.fromSetting());
		}
		return monsoon;
	}
}
