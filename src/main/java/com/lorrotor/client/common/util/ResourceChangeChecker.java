/*
 * Keeps key/value pairs loaded from an XML properties file, compares new hashes and descriptions
 * against them, and writes them back on save. getInstance hands out one shared instance per
 * canonical file, so all callers of one file see the same in-memory values. Changes reach the disk
 * only when save is called.
 */
package com.lorrotor.client.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A cache file of key/value pairs in XML. There is one instance per file, so values set by one
 * part of the launcher are saved by another.
 */
public class ResourceChangeChecker implements IResourceChangeChecker {

	private static final Map<File, ResourceChangeChecker> INSTANCES = new HashMap<File, ResourceChangeChecker>();

	private final File file;
	private final Properties values = new Properties();
	private boolean valid;

	private ResourceChangeChecker(File file) {
		this.file = file;
		try {
			InputStream in = new FileInputStream(file);
			try {
				values.loadFromXML(in);
				valid = true;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable file marks the cache invalid; a later save still writes the
			// file.
			valid = false;
		}
	}

	public static synchronized IResourceChangeChecker getInstance(File file) throws IOException {
		// The canonical form makes "a/../b.xml" and "b.xml" map to the same entry.
		File key = file.getCanonicalFile();
		ResourceChangeChecker result = INSTANCES.get(key);
		if (result == null) {
			result = new ResourceChangeChecker(key);
			INSTANCES.put(key, result);
		}
		return result;
	}

	public String getPreviousValue(String key) {
		return values.getProperty(key);
	}

	public void setValue(String key, String value) {
		values.setProperty(key, value);
	}

	public void save() throws IOException {
		// Creates missing parent folders first; the file is then overwritten as a whole.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			values.storeToXML(out, null);
		} finally {
			out.close();
		}
	}

	public boolean isCacheFileValid() {
		return valid;
	}

	public boolean checkHashChanged(String key, InputStream stream, boolean store) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		DigestInputStream in = new DigestInputStream(stream, digest);
		byte[] buffer = new byte[8192];
		// Reads the stream to its end; the caller still owns the stream and closes it.
		while (in.read(buffer) != -1) {
			// the digest sees every byte
		}
		StringBuilder hash = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two lowercase hex digits, so a SHA-256 hash is 64 characters.
			hash.append(String.format("%02x", b));
		}
		// No stored value counts as changed.
		boolean changed = !hash.toString().equals(getPreviousValue(key));
		if (store) {
			setValue(key, hash.toString());
		}
		return changed;
	}

	public boolean checkHashChangedBroken(String key, String text) {
		try {
			return checkHashChanged(key, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true);
		} catch (IOException e) {
			// A failed hash counts as changed.
			return true;
		}
	}

	public boolean checkChanged(IInstallChangeCheck description) {
		// The description is stored even when unchanged, so the next call compares against this
		// one.
		boolean changed = !description.getDescription().equals(getPreviousValue("install_description"));
		setValue("install_description", description.getDescription());
		return changed;
	}
}
