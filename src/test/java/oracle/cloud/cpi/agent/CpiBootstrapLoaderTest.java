/*
 * Calls CpiBootstrapLoader.main in-process with a faked java.version and captured System.out, then
 * checks the first printed line. Versions other than 8 and 11 must get the version message. 8 and
 * 11 must pass that check and instead fail the install-location check, because tests run outside
 * an install folder.
 */
package oracle.cloud.cpi.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CpiBootstrapLoaderTest {

	private static final String VERSION_MESSAGE = "Agent is only supported on Java version 8 or 11.";
	private static final String LOCATION_MESSAGE = "Agent install/startup failed. Please ensure the agent install/startup command is attempted from agent install location.";

	@Test
	void refusesOtherJavaVersionsAndRunsFromOtherFolders() {
		assertEquals(VERSION_MESSAGE, firstLineOfMainOn("17.0.2"));
		assertEquals(VERSION_MESSAGE, firstLineOfMainOn("25"));
		// Java 8 and 11 pass the version check; this test runs outside an install folder.
		assertEquals(LOCATION_MESSAGE, firstLineOfMainOn("1.8.0_292"));
		assertEquals(LOCATION_MESSAGE, firstLineOfMainOn("11.0.2"));
	}

	private static String firstLineOfMainOn(String javaVersion) {
		String version = System.getProperty("java.version");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Both changes are undone in the finally block, so later tests see the real version
			// and console even when main throws.
			System.setProperty("java.version", javaVersion);
			System.setOut(new PrintStream(printed, true));
			CpiBootstrapLoader.main(new String[] {"start"});
		} finally {
			System.setOut(out);
			System.setProperty("java.version", version);
		}
		// Only the first printed line counts.
		String line = printed.toString().split("\\R")[0];
		// Any text after the version message is dropped so that the comparison is exact.
		return line.startsWith(VERSION_MESSAGE) ? VERSION_MESSAGE : line;
	}
}
