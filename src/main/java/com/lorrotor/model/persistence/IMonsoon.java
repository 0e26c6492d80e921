package com.lorrotor.model.persistence;

import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * The Monsoon server that serves places, team profiles and the configuration.
 */
public interface IMonsoon {

	URI getMonsoonURI();

	boolean ping();

	ILorrotorConfiguration getConfiguration() throws OfflineException;

	IMonsoonTeamDB getTeamDB(String teamID) throws OfflineException;

	boolean isAuthenticated();

	ILorrotorCredentials getCredentials();

	/**
	 * Opens a resource of the server by its path relative to the server URI.
	 */
	InputStream open(String path) throws IOException;
}
