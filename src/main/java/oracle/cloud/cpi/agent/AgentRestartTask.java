/*
 * Restart check, run repeatedly by the restart scheduler, that replaces the agent start scheduler
 * once the restart flag is set.
 */
package oracle.cloud.cpi.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("all")
class AgentRestartTask implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(AgentRestartTask.class.getName());

  public AgentRestartTask() {
    super();
  }

  @Override
  public void run() {
    // checkRestartFlag also resets the flag to false, so a flag set once triggers one restart
    // rather than one per check.
    boolean restartFlag = CpiBootstrapLoader.checkRestartFlag();
    if(restartFlag) {
      LOGGER.log(Level.INFO, "Connectivity Agent restart required after upgrade - "+restartFlag);
      LOGGER.log(Level.INFO, "!!! Stopping existing Agent !!!");
      // Stopping nulls the scheduler field, so startAgentTaskScheduler builds a new scheduler and
      // starts it.
      CpiBootstrapLoader.stopAgentTaskScheduler();
      System.out.println("Starting newly upgraded Agent...");
      LOGGER.log(Level.INFO, "!!! Starting newly upgraded Agent !!!");
      CpiBootstrapLoader.startAgentTaskScheduler();
    }
  }
}
