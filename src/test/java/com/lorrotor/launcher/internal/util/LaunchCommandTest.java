/*
 * Tests how LaunchCommand lays out and starts a command, and how ApplicationArgsUtil finds the
 * workspace and profile path among arguments. LaunchingData.fromString supplies program, VM and
 * env entries, one per line, under [program], [vm] and [env] headers.
 */
package com.lorrotor.launcher.internal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorrotor.model.LaunchingData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LaunchCommandTest {

	@TempDir
	Path dir;

	@Test
	public void launchingDataReachesTheCommandLine() {
		LaunchingData data = LaunchingData.fromString(
				"[program]\n-product\nx.y\n-clean\n-option=value\n[vm]\n-Xmx1g\n-Dfoo=a b\n-XX:MaxPermSize=128m\n[env]\nLANG=C\nPATH=/bin:/usr/bin\n");
		// With this constructor, program arguments come first, then -vmargs and the VM arguments.
		// The direct -Xmx 512m is gone once the data's -Xmx1g is added, and env entries stay off
		// the command line.
		LaunchCommand command = new LaunchCommand("eclipse", null);
		command.addProgramArg("-install", "/i");
		command.addVMArg("-Xmx", "512m");
		command.addProgramArgs(data.getProgramArgs());
		command.addVMArgs(data.getVMArgs());
		command.addEnvArgs(data.getEnvArgs());
		assertEquals("eclipse -install /i -product x.y -clean -option=value -vmargs -Xmx1g -Dfoo=a b -XX:MaxPermSize=128m",
				String.join(" ", command.getCmdArray()));
		assertEquals("eclipse -install /i -product x.y -clean -option=value -vmargs -Xmx1g -Dfoo=a b -XX:MaxPermSize=128m", command.toString());
	}

	@Test
	public void javaLaunchPutsVmArgsFirst() {
		// With false as third argument, VM arguments follow the executable directly with no
		// -vmargs marker. addVMArgs splits on newlines and removeVMArg drops the exact entry.
		LaunchCommand command = new LaunchCommand("java", null, false);
		command.addProgramArg("-jar", "plugins/launcher.jar");
		command.addVMArgs("-Xms40m\n-Dorg.eclipse.swt.internal.carbon.smallFonts");
		command.removeVMArg("-Dorg.eclipse.swt.internal.carbon.smallFonts");
		assertArrayEquals(new String[] { "java", "-Xms40m", "-jar", "plugins/launcher.jar" }, command.getCmdArray());
	}

	@Test
	public void environmentOfTheLaunchedProcess() throws Exception {
		LaunchCommand command = new LaunchCommand("/bin/sh", dir.toFile());
		// Runs a real shell in the temporary folder, so the env entry must reach the child process
		// with its space intact.
		command.addProgramArg("-c", "echo \"$GREETING\" > out.txt");
		command.addEnvArgs(LaunchingData.fromString("[env]\nGREETING=hello world\n").getEnvArgs());
		assertEquals(0, command.exec().waitFor());
		assertEquals(Arrays.asList("hello world"), Files.readAllLines(dir.resolve("out.txt")));
	}

	@Test
	public void workspaceAndProfilePaths() throws Exception {
		// The last -yoxosws that has a value wins, a trailing one without a value is ignored, and
		// no flag gives null.
		assertEquals("/b", ApplicationArgsUtil.getLorrotorWorkspace(new String[] { "-yoxosws", "/a", "-yoxosws", "/b", "-yoxosws" }));
		assertNull(ApplicationArgsUtil.getLorrotorWorkspace(new String[] { "/a" }));
		File profile = Files.createFile(dir.resolve("p.lorrotor")).toFile();
		File workspace = Files.createDirectories(dir.resolve("w.yoxosws")).toFile();
		Files.createFile(workspace.toPath().resolve("q.lorrotor"));
		Files.createDirectories(dir.resolve("d.lorrotor"));
		// The first existing .lorrotor file wins, skipping options and a directory named
		// .lorrotor. A workspace folder yields the .lorrotor file inside it, and missing paths or
		// an empty list give null.
		assertEquals(profile.getPath(), ApplicationArgsUtil.findValidProfilePath(
				Arrays.asList("-clean", dir.resolve("d.lorrotor").toString(), profile.getPath())).toOSString());
		assertEquals(new File(workspace, "q.lorrotor").getPath(),
				ApplicationArgsUtil.findValidProfilePath(Arrays.asList(workspace.getPath())).toOSString());
		assertNull(ApplicationArgsUtil.findValidProfilePath(Arrays.asList(dir.resolve("missing.lorrotor").toString())));
		assertNull(ApplicationArgsUtil.findValidProfilePath(Collections.<String> emptyList()));
	}
}
