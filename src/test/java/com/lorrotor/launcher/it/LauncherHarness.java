package com.lorrotor.launcher.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Runs the stand-in server from stubs/ and bin/lorrotor-launcher the way a user does, with a
 * temporary bundle pool, and reads what the launched product recorded. Dialogs are dismissed with
 * a key press on the X display, as a user would, and counted.
 */
public class LauncherHarness implements AutoCloseable {

	public static final Path ROOT = Paths.get("").toAbsolutePath();

	public final Path work;
	public final Path pool;
	public Path data = ROOT.resolve("stubs/monsoon-server/data");
	public final Map<String, String> env = new HashMap<String, String>();
	public boolean skipSelfUpdate = true;
	private Process server;
	private int port;

	public static class Result {
		public int exitCode;
		public String output;
		public final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	}

	public LauncherHarness() throws IOException {
		work = Files.createTempDirectory("lorrotor-it");
		pool = work.resolve("pool");
	}

	/**
	 * Copies the server's data folder so that a test may change it.
	 */
	public Path copyData() throws IOException {
		Path copy = work.resolve("data");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, copy.resolve(data.relativize(file).toString()));
			}
		}
		data = copy;
		return copy;
	}

	public void startServer() throws IOException {
		ProcessBuilder builder = new ProcessBuilder("java", "stubs/monsoon-server/MonsoonServer.java",
				port == 0 ? "0" : String.valueOf(port), data.toString()).directory(ROOT.toFile())
						.redirectErrorStream(true);
		server = builder.start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		port = Integer.parseInt(line.replaceAll(".*localhost:(\\d+)/.*", "$1"));
	}

	public void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	public String uri() {
		return "http://localhost:" + port + "/";
	}

	/**
	 * A sample profile from stubs/monsoon-server/profiles pointed at the running server.
	 */
	public Path profile(String name) throws IOException {
		String text = new String(Files.readAllBytes(ROOT.resolve("stubs/monsoon-server/profiles/" + name)),
				StandardCharsets.UTF_8);
		return write(name, text.replace("http://localhost:8642/", uri()));
	}

	/**
	 * Replaces text in a file, as a user editing it would; the text must be there.
	 */
	public static void edit(Path file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		if (!text.contains(from)) {
			throw new IllegalStateException(from + " is not in " + file);
		}
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	public Path write(String name, String text) throws IOException {
		return Files.write(work.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A copy of the built launcher folder for the runs that follow, so that they may update it.
	 */
	public Path copyLauncher() throws Exception {
		Path launcher = work.resolve("launcher");
		new ProcessBuilder("cp", "-a", ROOT.resolve("target/launcher").toString(), launcher.toString()).start().waitFor();
		env.put("LORROTOR_LAUNCHER_HOME", launcher.toString());
		skipSelfUpdate = false;
		return launcher;
	}

	/**
	 * Runs the start script with the pool, and without launcher self-updates unless the launcher
	 * is a copy.
	 */
	public Result run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(ROOT.resolve("bin/lorrotor-launcher").toString(),
				"-Dlorrotor.bundle.pool.data.area=" + pool, "-Dlorrotor.launcher.skip.launcher.updates=" + skipSelfUpdate));
		command.addAll(Arrays.asList(args));
		return runCommand(command);
	}

	public Result runCommand(List<String> command) throws Exception {
		final Result result = new Result();
		ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true);
		builder.environment().putAll(env);
		final Process process = builder.start();
		Thread dismisser = new Thread() {
			public void run() {
				Set<String> seen = new HashSet<String>();
				while (process.isAlive()) {
					for (String id : exec("xdotool", "search", "--onlyvisible", "--class", "Lorrotor").trim().split("\\s+")) {
						if (!id.isEmpty() && exec("xprop", "-id", id, "_NET_WM_WINDOW_TYPE").contains("DIALOG")) {
							if (seen.add(id)) {
								result.dialogs.add(id);
							}
							exec("xdotool", "windowfocus", "--sync", id, "key", "--clearmodifiers", "Return");
						}
					}
					LauncherHarness.sleep(500);
				}
			}
		};
		dismisser.start();
		result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		result.exitCode = process.exitValue();
		dismisser.join();
		System.out.println(result.output);
		return result;
	}

	static String exec(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			return process.exitValue() == 0 ? out : "";
		} catch (Exception e) {
			return "";
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Path instance(String profileId) {
		return pool.resolve("instances").resolve(profileId.replace('-', 'm'));
	}

	/**
	 * The lines the launched product wrote (its arguments, then its environment); waits for them.
	 */
	public List<String> launched(String profileId) throws IOException {
		File file = instance(profileId).resolve("launched.txt").toFile();
		for (int i = 0; i < 60 && file.length() == 0; i++) {
			sleep(500);
		}
		sleep(500);
		return Files.readAllLines(file.toPath());
	}

	/**
	 * The newest state of the pool's p2 profile as XML, or "" when there is none.
	 */
	public String p2Profile(String profileId) throws IOException {
		return newestState(pool.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/" + profileId.replace('-', 'm') + ".profile"));
	}

	/**
	 * The newest state in a p2 profile folder as XML, or "" when there is none.
	 */
	public static String newestState(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return "";
		}
		try (Stream<Path> states = Files.list(dir)) {
			Path newest = states.filter(p -> p.toString().endsWith(".profile.gz")).sorted().reduce((a, b) -> b).get();
			return new String(new GZIPInputStream(Files.newInputStream(newest)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public void close() throws Exception {
		if (server != null) {
			stopServer();
		}
	}
}
