package com.lorrotor.model.services;

/**
 * The signed-in user's credentials.
 */
public interface ILorrotorCredentials {

	String getUserName();

	String getPassword();
}
