/*
 * Reads an input stream line by line on its own thread, discarding every line until end of stream,
 * then closes the stream; a read or close failure is logged with the given name.
 */
package com.lorrotor.launcher.internal;

import com.lorrotor.launcher.LorrotorLauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread that reads and discards everything from an input stream.
 */
public class StreamGobbler extends Thread {
	private final String name;
	private final InputStream istream;

	public StreamGobbler(String name, InputStream istream) {
		this.name = name;
		this.istream = istream;
	}

	@Override
	public void run() {
		try {
			BufferedReader r = new BufferedReader(
					new InputStreamReader(istream));
			try {
				while (r.readLine() != null) {
					// Just consume the output
				}
			} finally {
				// The finally block closes the stream even when reading throws partway.
				istream.close();
			}
		} catch (IOException ioe) {
			String message = "Problem reading stream: " + name;
			LorrotorLauncher.log(message, ioe);
		}
	}
}
