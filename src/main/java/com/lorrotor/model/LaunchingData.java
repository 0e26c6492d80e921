package com.lorrotor.model;

/**
 * The "launching" configuration of a profile: program, VM and environment arguments, one to a
 * line, each group under its header line "[program]", "[vm]" or "[env]".
 */
public class LaunchingData {

	private final StringBuilder programArgs = new StringBuilder();
	private final StringBuilder vmArgs = new StringBuilder();
	private final StringBuilder envArgs = new StringBuilder();

	public static LaunchingData fromString(String text) {
		LaunchingData result = new LaunchingData();
		StringBuilder group = result.programArgs;
		for (String line : text.split("\n")) {
			String header = line.trim();
			if (header.equals("[program]")) {
				group = result.programArgs;
			} else if (header.equals("[vm]")) {
				group = result.vmArgs;
			} else if (header.equals("[env]")) {
				group = result.envArgs;
			} else {
				group.append(line).append('\n');
			}
		}
		return result;
	}

	public String getProgramArgs() {
		return programArgs.toString();
	}

	public String getVMArgs() {
		return vmArgs.toString();
	}

	public String getEnvArgs() {
		return envArgs.toString();
	}
}
