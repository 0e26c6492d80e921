package com.lorrotor.client.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Values remembered in a cache file between launches.
 */
public interface IResourceChangeChecker {

	/**
	 * The value last set or read from the file, or null.
	 */
	String getPreviousValue(String key);

	void setValue(String key, String value);

	void save() throws IOException;

	/**
	 * True when the cache file existed and could be read.
	 */
	boolean isCacheFileValid();

	/**
	 * Compares the stream's hash with the one stored under the key; with store, keeps the new one.
	 */
	boolean checkHashChanged(String key, InputStream stream, boolean store) throws IOException;

	/**
	 * Compares the text's hash with the one stored under the key and keeps the new one.
	 */
	boolean checkHashChangedBroken(String key, String text);

	/**
	 * Compares the description with the one stored and keeps the new one.
	 */
	boolean checkChanged(IInstallChangeCheck description);
}
