/*
 * Builds a new HTTP client per request with timeouts and the server's credentials, and shuts it
 * down when released.
 */
package com.lorrotor.model.persistence.monsoon;

import com.lorrotor.model.services.ILorrotorCredentials;

import java.net.URI;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Hands out HTTP clients for a server and takes them back, which closes their connections.
 */
@SuppressWarnings("deprecation")
public class HttpClientPool {

	/**
	 * Milliseconds, used both for connecting and for waiting for data.
	 */
	private static final int TIMEOUT = 10000;

	public DefaultHttpClient getHttpClient(URI server, IMonsoonContext context) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		ILorrotorCredentials credentials = context.getCredentials();
		if (credentials != null) {
			// Credentials apply only to the server's host and port; a URI without a port gives -1,
			// which AuthScope takes as any port.
			client.getCredentialsProvider().setCredentials(new AuthScope(server.getHost(), server.getPort()),
					new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
		}
		return client;
	}

	public void releaseHttpClient(DefaultHttpClient client) {
		// Closes the client's connections; the client cannot be used afterwards.
		client.getConnectionManager().shutdown();
	}
}
