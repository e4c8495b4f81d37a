/*
 * Starts the agent once and, on failure, either rethrows or schedules a fresh attempt. A
 * successful start deletes the pid backup file and clears the manual-start flag, so later failures
 * count as automatic and are retried rather than rethrown.
 */
package oracle.cloud.cpi.agent;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("all")
 class AgentStartCommandTask implements Runnable {
    
     private static final Logger LOGGER = Logger.getLogger(AgentStartCommandTask.class.getName());
     /**
      * Static, so it is shared by every instance: only the first failure in the process logs the
      * full stack trace at SEVERE, and later failures log just the message.
      */
     private static boolean upgradeFirstAttempt = true; 
     
    public AgentStartCommandTask() {
        super();
    }

    @Override
    public void run() {
    	    
    		try {
    		    CpiBootstrapLoader.startAgent();
    		    CpiBootstrapLoader.deletePidBackupFile();
    	        CpiBootstrapLoader.isManualStart = false;
    		} catch(Exception e) {
    		    String errorMessage = getErrorMessage(e);
    			String logMsg = MessageFormat.format("Error during agent install/startup or while re-starting agent after upgrade due to {0}", errorMessage);
    			if (upgradeFirstAttempt) {
    				LOGGER.log(Level.SEVERE, "Error during agent install/startup or while re-starting agent after upgrade: " , e);
    				upgradeFirstAttempt = false;
    			}
    			LOGGER.log(Level.SEVERE, logMsg);
                LOGGER.log(Level.FINER, "Error during agent install/startup or while re-starting agent after upgrade" , e);
                
                if (CpiBootstrapLoader.isManualStart) {
                    //agent install or start failed, it shouldn't be retried
                    //exit the agent when manually triggered for install or start operations
                    throw new RuntimeException(e);
                } else {
                    //agent (re)start failed, resubmit the agent start task
                    LOGGER.log(Level.SEVERE, "Agent (re)start will be retried again in 10s. "
                            + "Resubmitting agent Start task...");
                    // Each retry is a new task submitted to whichever start scheduler is current
                    // when the failure happens.
                    CpiBootstrapLoader.getAgentStartCommandTaskScheduler().scheduleNextTask(new AgentStartCommandTask());
                }
    		}
    }
    
    /**
     * Returns the first non-null message along the cause chain. For example, an exception with no
     * message wrapping one whose message is "disk full" yields "disk full". With no message
     * anywhere it returns null, which MessageFormat prints as "null".
     */
    private String getErrorMessage(Throwable e) {
        if (e.getMessage() != null) {
            return e.getMessage();
        }
        
        Throwable innerException = e.getCause();
        if (innerException != null) {
            return getErrorMessage(innerException);
        }
        
        return null;
    }
}
