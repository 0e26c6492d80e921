/*
 * Reads a whole file into memory and decodes it as UTF-8 text.
 */
package com.lorrotor.lib.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {

	public static String readContent(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
