/*
 * Addresses taken from the server's configuration document.
 */
package com.lorrotor.model;

import java.net.URI;

/**
 * The server's configuration.
 */
public interface ILorrotorConfiguration {

	URI getFeedbackURI();

	URI getLauncherRepositoryURI();
}
