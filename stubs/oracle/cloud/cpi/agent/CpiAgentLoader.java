/*
 * Stand-in for the agent runtime module (agenthome/lib/cpi_loader.jar), which is not part of this
 * repository: only the member that the bootstrap loader calls, doing the plainest work that lets
 * it run.
 */
package oracle.cloud.cpi.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CpiAgentLoader {

	public static void startAgent() throws IOException {
		Path agent = Paths.get(System.getProperty("cloud.cpi.agent.home"), "agent");
		Path store = agent.resolve("cert").resolve("agentstore.caks");
		if (!Files.exists(store)) {
			Files.createDirectories(store.getParent());
			Files.createFile(store);
		}
		System.out.println("Agent started, loaded by " + CpiAgentLoader.class.getClassLoader());

		// Once patched, the running agent asks the bootstrap loader for a restart.
		Path upgrade = agent.resolve("upgrade");
		Thread watcher = new Thread(() -> {
			try {
				while (!Files.deleteIfExists(upgrade)) {
					Thread.sleep(500);
				}
				CpiAgentAppIdStore.restart = true;
			} catch (IOException | InterruptedException e) {
				// The watcher ends
			}
		}, "agent-upgrade-watcher");
		watcher.setDaemon(true);
		watcher.start();
	}
}
