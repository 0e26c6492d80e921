/*
 * Exercises ResourceChangeChecker on files in a JUnit temporary folder. It covers instance reuse
 * per file, the value cache saved as Properties XML, hash comparison of streams and strings, and
 * change detection for install descriptions.
 */
package com.lorrotor.client.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceChangeCheckerTest {

	@TempDir
	Path dir;

	static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void oneInstancePerFileSavedAsXml() throws Exception {
		File file = dir.resolve("instance/cache.xml").toFile();
		IResourceChangeChecker checker = ResourceChangeChecker.getInstance(file);
		// A new File with the same path returns the same instance, so instances are shared by path
		// rather than by File object.
		assertSame(checker, ResourceChangeChecker.getInstance(new File(file.getPath())));
		// The cache file does not exist yet, so the cache is invalid and empty.
		assertFalse(checker.isCacheFileValid());
		assertNull(checker.getPreviousValue("previousSlice"));
		checker.setValue("previousSlice", "1.0");
		assertEquals("1.0", checker.getPreviousValue("previousSlice"));
		checker.save();
		Properties saved = new Properties();
		saved.loadFromXML(new FileInputStream(file));
		assertEquals("1.0", saved.getProperty("previousSlice"));
		File copy = dir.resolve("copy.xml").toFile();
		// The copy sits at a fresh path, so a new instance must load the saved XML rather than
		// reuse the cached values.
		java.nio.file.Files.copy(file.toPath(), copy.toPath());
		IResourceChangeChecker reloaded = ResourceChangeChecker.getInstance(copy);
		assertTrue(reloaded.isCacheFileValid());
		assertEquals("1.0", reloaded.getPreviousValue("previousSlice"));
	}

	@Test
	public void hashesAreComparedAndStoredOnlyWhenAsked() throws Exception {
		IResourceChangeChecker checker = ResourceChangeChecker.getInstance(dir.resolve("hash.xml").toFile());
		// With false as last argument a changed hash is reported but not stored, so the value
		// stays null. Only the call with true stores the hash of "a", after which "a" compares
		// equal and "b" differs.
		assertTrue(checker.checkHashChanged("content_hash", stream("a"), false));
		assertNull(checker.getPreviousValue("content_hash"));
		assertTrue(checker.checkHashChanged("content_hash", stream("a"), true));
		assertFalse(checker.checkHashChanged("content_hash", stream("a"), false));
		assertTrue(checker.checkHashChanged("content_hash", stream("b"), false));
		// checkHashChangedBroken stores as it compares, so a second identical call reports no
		// change.
		assertTrue(checker.checkHashChangedBroken("profile", "text"));
		assertFalse(checker.checkHashChangedBroken("profile", "text"));
	}

	@Test
	public void installDescriptionChanges() throws Exception {
		IResourceChangeChecker checker = ResourceChangeChecker.getInstance(dir.resolve("install.xml").toFile());
		// An identical description is unchanged the second time, but adding a second array element
		// counts as a change.
		assertTrue(checker.checkChanged(new InstallChangeCheck("sample", "1.0", "FIXED", false, new String[] { "a" })));
		assertFalse(checker.checkChanged(new InstallChangeCheck("sample", "1.0", "FIXED", false, new String[] { "a" })));
		assertTrue(checker.checkChanged(new InstallChangeCheck("sample", "1.0", "FIXED", false, new String[] { "a", "b" })));
	}
}
