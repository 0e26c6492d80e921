package com.lorrotor.model.persistence.monsoon;

import com.lorrotor.model.services.ILorrotorCredentials;

/**
 * What a connection to the server needs: HTTP clients and the signed-in user.
 */
public interface IMonsoonContext {

	HttpClientPool getHttpClient();

	ILorrotorCredentials getCredentials();
}
