/*
 * Stand-in for the patcher of the agent runtime module (agenthome/lib/cpi_loader.jar), which is
 * not part of this repository: only the members that the bootstrap loader calls, doing the
 * plainest work that lets it run.
 */
package oracle.cloud.cpi.agent.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AgentPatcher {

	public static void runPatcher(boolean restart) throws IOException {
		Path agent = Paths.get(System.getProperty("cloud.cpi.agent.home"), "agent");
		Files.createDirectories(agent);
		// The running agent watches for this file and then asks for its restart.
		Files.write(agent.resolve("upgrade"), new byte[0]);
		System.out.println("Agent patched; the running agent restarts to take it up.");
		System.exit(0);
	}

	public static void syncAgent() {
		Path store = Paths.get(System.getProperty("cloud.cpi.agent.home"), "agent", "cert", "agentstore.caks");
		if (!Files.exists(store)) {
			throw new IllegalStateException("No agent installation found to sync.");
		}
		System.out.println("Agent store " + store + " synced.");
	}
}
