/*
 * Fetches documents from the Monsoon server over HTTP: open resolves a path against the server
 * URI, runs a GET with a fresh client from the pool and returns the whole body in memory. ping,
 * getConfiguration and getTeamDB are built on open; the configuration's JSON is parsed once and
 * read lazily by the returned object. The class also serves as its own IMonsoonContext, giving the
 * pool the credentials.
 */
package com.lorrotor.model.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.persistence.monsoon.HttpClientPool;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the Monsoon server over HTTP. A server that does not answer gives OfflineException;
 * an answer other than 200 gives IOException.
 */
public class Monsoon implements IMonsoon, IMonsoonContext {

	private final URI monsoonURI;
	private final ILorrotorCredentials credentials;
	private final HttpClientPool httpClientPool = new HttpClientPool();

	public Monsoon(URI monsoonURI, ILorrotorCredentials credentials) {
		this.monsoonURI = monsoonURI;
		this.credentials = credentials;
	}

	/**
	 * The server named by LORROTOR_MONSOON_SERVER, always ending in '/', or null.
	 */
	public static URI getMonsoonURIFromSystemProperty() {
		String value = System.getProperty("LORROTOR_MONSOON_SERVER");
		if (value == null) {
			return null;
		}
		return URI.create(value.endsWith("/") ? value : value + "/");
	}

	public static String serialize(ILorrotorProfile profile) {
		return new Gson().toJson(profile);
	}

	public IMonsoonContext getContext() {
		return this;
	}

	public HttpClientPool getHttpClient() {
		return httpClientPool;
	}

	public URI getMonsoonURI() {
		return monsoonURI;
	}

	public boolean isAuthenticated() {
		return credentials != null;
	}

	public ILorrotorCredentials getCredentials() {
		return credentials;
	}

	public boolean ping() {
		try {
			// Any failure, including an answer other than 200, makes ping return false.
			open("ping").close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public ILorrotorConfiguration getConfiguration() throws OfflineException {
		final JsonObject json;
		try {
			json = new Gson().fromJson(new InputStreamReader(open("configuration"), StandardCharsets.UTF_8),
					JsonObject.class);
		} catch (IOException e) {
			// Every failure, even an answer other than 200, becomes OfflineException; the original
			// message is kept.
			throw e instanceof OfflineException ? (OfflineException) e : new OfflineException(e.getMessage());
		}
		return new ILorrotorConfiguration() {
			public URI getFeedbackURI() {
				return resolve("feedbackURI");
			}

			public URI getLauncherRepositoryURI() {
				return resolve("launcherRepositoryURI");
			}

			private URI resolve(String key) {
				// Relative values resolve against the server URI, absolute ones stay as they are;
				// a missing key gives null.
				return json.has(key) ? monsoonURI.resolve(json.get(key).getAsString()) : null;
			}
		};
	}

	public IMonsoonTeamDB getTeamDB(final String teamID) throws OfflineException {
		return new IMonsoonTeamDB() {
			public InputStream readDocument(String documentId, boolean latest) throws IOException {
				// E.g. team "t1" and document "p" read "team/t1/document/p".
				return open("team/" + teamID + "/document/" + documentId);
			}
		};
	}

	/**
	 * Reads the whole answer, so the connection is closed when this returns.
	 */
	public InputStream open(String path) throws IOException {
		DefaultHttpClient client = httpClientPool.getHttpClient(monsoonURI, this);
		URI uri = monsoonURI.resolve(path);
		try {
			HttpResponse response;
			try {
				response = client.execute(new HttpGet(uri));
			} catch (IOException e) {
				// Only failures to execute the request mean offline; status errors come below as
				// plain IOException.
				throw new OfflineException(uri + ": " + e);
			}
			// The body is consumed before the status check and before the client is released,
			// since the finally block shuts the connection down.
			byte[] content = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(uri + ": " + response.getStatusLine());
			}
			return new ByteArrayInputStream(content);
		} finally {
			httpClientPool.releaseHttpClient(client);
		}
	}
}
