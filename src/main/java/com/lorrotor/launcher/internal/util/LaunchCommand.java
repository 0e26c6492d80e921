/*
 * Collects program, VM and environment arguments for a child process and starts it with
 * Runtime.exec. Arguments go into insertion-ordered maps, either one key at a time or parsed from
 * multi-line text, so a repeated key keeps its first position but takes the latest value.
 * getCmdArray renders the executable followed by program and VM arguments in an order that depends
 * on whether an Eclipse-style launcher is targeted, and exec passes that array with the collected
 * environment and working directory. The environment is empty unless initSystemEnvs or the
 * environment adders filled it.
 */
package com.lorrotor.launcher.internal.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This Helper class is used to manage parameters and execute them.
 * 
 */
public class LaunchCommand {

	private static final String VMARG = "-vmargs";

	private static final String EMPTY = "";

	/**
	 * Prefixes that can carry their value with no separator, such as -Xmx512m; normalize splits
	 * such a line into the prefix and the rest.
	 */
	private static final String[] KNOWN_KEYS = { "-Xmx", "-Xms", "-Xmn", "-Xss", "-XX:MaxPermSize" };

	private final String executable;

	private Map<String, String> programArgs = new LinkedHashMap<String, String>();

	private Map<String, String> vmArgs = new LinkedHashMap<String, String>();

	private Map<String, String> envArgs = new LinkedHashMap<String, String>();

	private final File workingDirectory;
	
	/**
	 * When true, VM arguments come last behind -vmargs; otherwise they precede the program
	 * arguments with no marker.
	 */
	private boolean eclipseEXELaunch;
	
	public LaunchCommand(String executable, File workingDirectory) {
		// Defaults to the Eclipse-launcher layout.
		this(executable, workingDirectory, true);
	}

	public LaunchCommand(String executable, File workingDirectory, boolean eclipseEXELaunch) {
		this.executable = executable;
		this.workingDirectory = workingDirectory;
		this.eclipseEXELaunch = eclipseEXELaunch;
	}

	public void addProgramArg(String key, String value) {
		programArgs.put(key, value);
	}

	public void addVMArg(String key, String value) {
		vmArgs.put(key, value);
	}

	public void addEnvArg(String key, String value) {
		envArgs.put(key, value);
	}

	public void removeProgramArg(String key) {
		programArgs.remove(key);
	}

	public void removeVMArg(String key) {
		vmArgs.remove(key);
	}

	public void removeEnvArg(String key) {
		envArgs.remove(key);
	}

	/**
	 * Example: "-data\n/ws\n-clean" yields -data with value /ws and -clean with an empty value.
	 */
	public void addProgramArgs(String input) {
		Map<String, String> processed = parse(input);
		Set<Entry<String, String>> entries = processed.entrySet();
		for (Entry<String, String> entry : entries) {
			addProgramArg(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * VM keys keep their prefix form: "-Xmx512m" becomes key -Xmx with value 512m, and
	 * computeVMArgs joins them back.
	 */
	public void addVMArgs(String input) {
		Map<String, String> processed = parse(input);
		Set<Entry<String, String>> entries = processed.entrySet();
		for (Entry<String, String> entry : entries) {
			addVMArg(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * One NAME=VALUE to a line. Names do not start with '-', so parse would not pair them.
	 */
	public void addEnvArgs(String input) {
		// Lines without '=' or starting with it are skipped; the value is everything after the
		// first '=', so values may contain '='.
		for (String line : input.split("\n")) {
			int pos = line.indexOf('=');
			if (pos > 0) {
				addEnvArg(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
	}

	/**
	 * Example with program arg -clean and VM arg -Xmx set to 512m: the Eclipse layout gives [exe,
	 * -clean, -vmargs, -Xmx512m], the other gives [exe, -Xmx512m, -clean].
	 */
	public String[] getCmdArray() {
		List<String> result = new ArrayList<String>();

		if (eclipseEXELaunch) {
			// For eclipse launcher, VM args should be appended at the end of all arguments
			result.add(executable);
			result.addAll(computeProgramArgs());
			result.addAll(computeVMArgs());
		} else {
			result.add(executable);
			result.addAll(computeVMArgs());
			result.addAll(computeProgramArgs());
		}

		return result.toArray(new String[result.size()]);
	}

	private String[] getEnvArray() {
		ArrayList<String> environment = new ArrayList<String>();
		for (String key : envArgs.keySet()) {
			environment.add(key + "=" + envArgs.get(key));
		}

		return environment.toArray(new String[environment.size()]);
	}

	public Process exec() throws IOException {
		// getEnvArray never returns null, so the child does not inherit the parent environment; it
		// gets only what initSystemEnvs and the environment adders put in.
		return Runtime.getRuntime().exec(getCmdArray(), getEnvArray(), getWorkingDirectory());
	}

	private File getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * Because put replaces existing values, variables added after this call override inherited
	 * ones, while calling it afterwards overwrites them.
	 */
	public void initSystemEnvs() {
		Map<String, String> currentEnv = System.getenv();
		for (String key : currentEnv.keySet()) {
			addEnvArg(key, currentEnv.get(key));
		}
	}

	/**
	 * Arguments are joined with single spaces and no quoting, so an argument containing a space
	 * cannot be told apart from two.
	 */
	public String toString() {
		final StringBuilder result = new StringBuilder();
		String[] commands = getCmdArray();
		boolean first = true;
		for (String s : commands) {
			if (!first) {
				result.append(' ');
			}
			result.append(s);
			first = false;
		}
		return result.toString();
	}

	/**
	 * A token starting with '-' is a key and takes the next token as its value only if that token
	 * is not itself a key; any other token becomes a key with an empty value.
	 */
	private Map<String, String> parse(String input) {
		Map<String, String> result = new LinkedHashMap<String, String>();

		String[] lines = input.split("\n");
		String[] data = normalize(lines);

		for (int i = 0; i < data.length; i++) {
			String value = EMPTY;
			String key = data[i];

			if (isKey(data[i])) {
				if (hasMore(data, i)) {
					if (!isKey(data[i + 1])) {
						value = data[i + 1];
						i++;
					}
				}
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Splits each trimmed, non-blank line into tokens: at the first '=' keeping the '=' on the
	 * key, else at the first space, else known memory options at their prefix. Example:
	 * "-Dfoo=bar" gives "-Dfoo=" and "bar"; "-vm /path" gives "-vm" and "/path".
	 */
	private String[] normalize(String[] lines) {
		List<String> result = new ArrayList<String>();

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (isEmpty(line)) {
				continue;
			}

			int pos = line.indexOf("=");
			if (pos != -1) {
				// LHS
				if (pos > 0) {
					String key = line.substring(0, pos + 1);
					if (!isEmpty(key)) {
						result.add(key.trim());
					}
				}

				// RHS
				if (pos + 1 < line.length()) {
					String value = line.substring(pos + 1, line.length());
					if (!isEmpty(value)) {
						result.add(value.trim());
					}
				}
			} else if (line.indexOf(" ") != -1) {
				pos = line.indexOf(" ");
				// LHS
				if (pos > 0) {
					String key = line.substring(0, pos);
					if (!isEmpty(key)) {
						result.add(key.trim());
					}
				}

				// RHS
				if (pos + 1 < line.length()) {
					String value = line.substring(pos + 1, line.length());
					if (!isEmpty(value)) {
						result.add(value.trim());
					}
				}
			} else {
				// Hack: to fix the case:
				// -Xmx214m
				if (isKnownKey(line)) {
					for (String key : KNOWN_KEYS) {
						if (line.startsWith(key)) {
							// LHS
							result.add(key);

							// RHS
							result.add(line.substring(key.length(), line.length()));
							break;
						}
					}

					continue;
				}

				result.add(line);
			}
		}

		return result.toArray(new String[result.size()]);
	}

	private boolean isKnownKey(String line) {
		for (String key : KNOWN_KEYS) {
			if (line.startsWith(key)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasMore(String[] data, int i) {
		if (data.length > i + 1) {
			return true;
		}
		return false;
	}

	private boolean isKey(String string) {
		return string.startsWith("-");
	}

	private List<String> computeProgramArgs() {
		List<String> result = new ArrayList<String>();
		Set<Entry<String, String>> entries = programArgs.entrySet();
		for (Entry<String, String> entry : entries) {

			String value = entry.getValue();
			// A key kept with its '=' by normalize is joined to its value, as in computeVMArgs.
			if (entry.getKey().endsWith("=")) {
				result.add(entry.getKey() + value);
				continue;
			}
			result.add(entry.getKey());
			// Blank values are dropped, so a flag like -clean is emitted alone.
			if (!isEmpty(value)) {
				result.add(value);
			}
		}

		return result;
	}

	private boolean isEmpty(String value) {
		if (value != null && EMPTY.equals(value.trim())) {
			return true;
		}
		return false;
	}

	private List<String> computeVMArgs() {
		List<String> result = new ArrayList<String>();
		Set<Entry<String, String>> entries = vmArgs.entrySet();

		// The -vmargs marker is written only for the Eclipse layout and only when at least one VM
		// argument exists.
		if (eclipseEXELaunch && entries.size() > 0) {
			result.add(VMARG);
		}

		for (Entry<String, String> entry : entries) {
			// Key and value are concatenated with no separator, which restores forms like -Xmx512m
			// and -Dfoo=bar.
			result.add(entry.getKey() + entry.getValue());
		}

		return result;
	}

	public Set<String> getVMArgs() {
		// The key set is a view backed by the map, so removing from it removes the VM argument.
		return vmArgs.keySet();
	}

}
