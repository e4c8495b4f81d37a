/*
 * Runs the built connectivityagent.jar as a child java process in a temporary copy of
 * target/agent/, one command per run, and checks its console output and the files it leaves (pid,
 * pid_bk, agenthome/agent/upgrade). A daemon thread collects each child's merged output into a
 * shared buffer while it runs. The await helpers poll that buffer or a condition every 100 ms and
 * fail once a deadline passes. Every started process is recorded and force-killed after the test.
 */
package oracle.cloud.cpi.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the built connectivityagent.jar, as a user does, in a scratch copy of the install folder
 * that the build lays out in target/agent/.
 */
class ConnectivityAgentIT {

	/**
	 * The text after '@' is the loader's identity hash, so two starts under different
	 * AgentClassLoader instances print different suffixes.
	 */
	private static final String STARTED = "Agent started, loaded by oracle.cloud.cpi.agent.AgentClassLoader@";

	@TempDir
	Path folder;

	/**
	 * Kept so that endProcesses can kill agents that are still running when an assertion fails
	 * mid-test.
	 */
	private final List<Process> processes = new ArrayList<>();

	@BeforeEach
	void copyInstallFolder() throws IOException {
		Path install = Paths.get("target", "agent");
		try (Stream<Path> paths = Files.walk(install)) {
			// skip(1) drops the root, which the temp folder already is. Files.walk yields a
			// directory before its contents, so copying a directory creates it before any of its
			// files are copied.
			for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
				Files.copy(path, folder.resolve(install.relativize(path).toString()));
			}
		}
	}

	@AfterEach
	void endProcesses() throws InterruptedException {
		for (Process process : processes) {
			// Waits up to 10 s so that no agent is still running in the folder when the next test
			// starts.
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"install", ""})
	void startKeepsTheAgentRunningUntilTerminated(String command) throws Exception {
		// A stale pid: after a start, the file must hold the new process's pid and pid_bk must be
		// gone.
		write("pid", "4242");
		Agent agent = command.isEmpty() ? run() : run(command);
		agent.await(STARTED, 1, 20);
		await("pid_bk to be deleted", 10, () -> !Files.exists(folder.resolve("pid_bk")));
		assertEquals(String.valueOf(agent.process.pid()), read("pid"));
		// The loader's log line reaches the console in the formatter's layout.
		assertTrue(Pattern.compile("\\[\\S+Z\\] \\[INFO\\] \\[ThreadID: \\d+\\] \\[Logger: oracle.cloud.cpi.agent.CpiBootstrapLoader\\] "
				+ "\\[SRC Class: oracle.cloud.cpi.agent.CpiBootstrapLoader; Method: startAgent\\] Switched ClassLoader instance - ")
				.matcher(agent.output).find(), agent.output::toString);
		assertTrue(agent.process.isAlive());

		// SIGTERM, as kill sends it; the process's own destroy() would close its output too
		agent.process.toHandle().destroy();
		agent.awaitExit();
		// Once terminated, the agent prints its shutdown line and removes its pid file.
		agent.await("Shutting down ...", 1, 5);
		assertFalse(Files.exists(folder.resolve("pid")));
	}

	@Test
	void failedManualStartEndsAndRestoresTheEarlierPid() throws Exception {
		// Without the module jar, CpiAgentLoader cannot be loaded, so the start fails, and the
		// earlier pid 4242 must be put back.
		Files.delete(folder.resolve("agenthome/lib/cpi_loader.jar"));
		write("pid", "4242");
		Agent agent = run("start");
		agent.awaitExit();
		agent.await("java.lang.ClassNotFoundException: oracle.cloud.cpi.agent.CpiAgentLoader", 1, 5);
		assertEquals("4242", read("pid"));
		assertFalse(Files.exists(folder.resolve("pid_bk")));
	}

	@Test
	void unknownCommandWarnsAndStartsInstead() throws Exception {
		// Removing the module makes the fallback start fail and end instead of running on.
		Files.delete(folder.resolve("agenthome/lib/cpi_loader.jar"));
		Agent agent = run("bogus");
		agent.awaitExit();
		agent.await("!!WARNING!! Invalid command bogus passed to the agent. Supported values are (case insensitive) "
				+ "'INSTALL, START, STOP'. Executing default command 'START' instead.", 1, 5);
		agent.await("java.lang.ClassNotFoundException: oracle.cloud.cpi.agent.CpiAgentLoader", 1, 5);
	}

	@Test
	void upgradeRestartsTheRunningAgent() throws Exception {
		Agent agent = run("start");
		agent.await(STARTED, 1, 20);
		Agent upgrade = run("upgrade");
		assertEquals(0, upgrade.awaitExit());

		// Two starts are expected: the first, and the one after the patcher's upgrade file has
		// been picked up.
		agent.await(STARTED, 2, 45);
		agent.await("Connectivity Agent restart required after upgrade - true", 1, 1);
		agent.await("Starting newly upgraded Agent...", 1, 1);
		String[] loaders = agent.output.toString().split(Pattern.quote(STARTED));
		// loaders[0] is the text before the first start, so pieces 1 and 2 begin with the two
		// loaders' hashes, which must differ.
		assertNotEquals(loaders[1].lines().findFirst(), loaders[2].lines().findFirst(), agent.output::toString);
	}

	@Test
	void failedRestartIsRetriedTenSecondsLater() throws Exception {
		Agent agent = run("start");
		agent.await(STARTED, 1, 20);
		Path module = folder.resolve("agenthome/lib/cpi_loader.jar");
		// With the module moved away, the restart requested through the upgrade file fails.
		Path moved = Files.move(module, folder.resolve("cpi_loader.jar"));
		// What the patcher leaves for the running agent, which then asks for a restart
		write("agenthome/agent/upgrade", "");

		agent.await("Agent (re)start will be retried again in 10s", 1, 45);
		long failed = System.nanoTime();
		Files.move(moved, module);
		agent.await(STARTED, 2, 15);
		// 'failed' is taken after the retry was scheduled, so the retry can come up to about 10 s
		// later and never earlier. 9 s leaves slack for polling and output delay.
		assertTrue(System.nanoTime() - failed >= TimeUnit.SECONDS.toNanos(9), "retried before 10 s");
		assertTrue(agent.process.isAlive());
	}

	@Test
	void stopTellsHowToStopTheAgent() throws Exception {
		// With no agentstore.caks file, the jar finds no installation.
		Agent none = run("stop");
		none.await("No existing agent installation found. Nothing to stop.", 1, 20);
		assertEquals(0, none.awaitExit());

		// An empty cert store and a pid file are enough for the jar to see an installation and
		// print the kill command with that pid.
		Files.createDirectories(folder.resolve("agenthome/agent/cert"));
		write("agenthome/agent/cert/agentstore.caks", "");
		write("pid", "4242");
		Agent installed = run("stop");
		installed.await("Detected Platform is Linux. Please run the following command to stop the Agent : kill -9 4242", 1, 20);
		assertEquals(0, installed.awaitExit());
	}

	@Test
	void upgradeRunsThePatcherAndEnds() throws Exception {
		// The patcher writes the upgrade file and exits with status 0 even with no agent running.
		Agent upgrade = run("upgrade");
		assertEquals(0, upgrade.awaitExit());
		assertTrue(Files.exists(folder.resolve("agenthome/agent/upgrade")));
	}

	@Test
	void syncWithoutAnInstallationPrintsTheReason() throws Exception {
		Agent sync = run("sync");
		sync.awaitExit();
		sync.await("No agent installation found to sync.", 1, 5);
		// The specific reason must replace the generic error line.
		assertFalse(sync.output.toString().contains("Error encountered. See logs for more details."));
	}

	private Agent run(String... args) throws IOException {
		List<String> command = new ArrayList<>();
		// Uses the test JVM's own java binary, so the jar runs on the same Java version.
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-jar");
		command.add("connectivityagent.jar");
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one reader see every line, exception traces included.
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		processes.add(process);
		return new Agent(process);
	}

	private void write(String file, String text) throws IOException {
		Files.write(folder.resolve(file), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(folder.resolve(file)), StandardCharsets.UTF_8);
	}

	/**
	 * The condition is checked before the deadline, so a condition that already holds passes at
	 * once even with zero seconds.
	 */
	private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < deadline, "waited " + seconds + " s for " + what);
			Thread.sleep(100);
		}
	}

	/** A run of the jar, with its output as it comes. */
	private static class Agent {
		final Process process;
		/**
		 * StringBuffer is synchronized, because the reader thread appends while the test thread
		 * reads.
		 */
		final StringBuffer output = new StringBuffer();

		Agent(Process process) {
			this.process = process;
			// Draining the output continuously keeps the child from blocking on a full pipe and
			// makes each line visible as soon as it arrives.
			Thread reader = new Thread(() -> {
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line = lines.readLine(); line != null; line = lines.readLine()) {
						output.append(line).append('\n');
					}
				} catch (IOException e) {
					// The process has ended
				}
			});
			// A daemon thread, so a reader stuck on a live child does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		int awaitExit() throws InterruptedException {
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the process did not end in 20 s:\n" + output);
			return process.exitValue();
		}

		void await(String text, int times, int seconds) throws InterruptedException {
			// With limit -1, n occurrences split into n+1 pieces, trailing empty one included: "a
			// X b X" on "X" gives three pieces, so length > 2 means at least two occurrences.
			ConnectivityAgentIT.await(times + " × '" + text + "' in:\n" + output, seconds,
					() -> output.toString().split(Pattern.quote(text), -1).length > times);
		}
	}
}
