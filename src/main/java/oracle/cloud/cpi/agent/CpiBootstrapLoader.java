package oracle.cloud.cpi.agent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("all")
public class CpiBootstrapLoader {

	private static Logger LOGGER = null;

	/**
	 * Agent start task scheduler used to start the Agent.
	 * The first time startAgent commands are submitted by manual start/install commands.
	 * If a non-manual start fails, this task scheduler is used to retry the agent start command.
	 */
    private static AgentStartCommandTaskScheduler agentStartCommandTaskScheduler;
    /**
     * Agent restart task scheduler used to start the Agent after upgrade.
     * This task scheduler is started during Agent start and runs every 30 seconds checking if agent restart is 
     * required after upgrade (if {@link CpiAgentAppIdStore#restart} is marked true)
     * Once upgrade is detected, agent is stopped and restarted automatically by bootloader.
     */
    private static AgentRestartTaskScheduler agentRestartTaskScheduler;
    /**
     * Flag used to indicate Agent installation/startup by user.
     */
    public static boolean isManualStart = false;

	private static ClassLoader agentThirdPartyModuleLoader;

	private enum Command {
		INSTALL,
		START,
		STOP,
		UPGRADE,
		SYNC
	}
	
	/**
	 * Supported commands
	 *  - INSTALL - Used to install and start the agent.
	 *  - START - Used to start the agent. This command is same as "INSTALL".
	 *  - STOP - Used to stop the agent.
	 *  - UPGRADE - Used to trigger the patching of the agent.
	 *  - SYNC - Used to sync the agent store.
	 */
	public static void main(final String[] args) {
	    // Checked before any logging is set up, so failures here go only to standard output.
	    if (!isMinimumJavaVersion()) {
	        return;
	    }
	    
		if (!agentInstallPathValidation()) {
	        return;
	    }

        try {

            // Must run before the first Logger is created, because the logging configuration file
            // property is read when the LogManager initializes.
            setEnvironmentVariables();

            Command command = getCommand(args);

            // LOGGER stays null until this line; code reached before it cannot log.
            LOGGER = Logger.getLogger(CpiBootstrapLoader.class.getName());

            switch (command) {

            case START:
            case INSTALL:
                // Marks a user-driven start so a failure in the start task ends the process
                // instead of retrying.
                isManualStart = true;
                preStartAgent();
                break;

            case STOP:
                stopAgent();
                // Blocks the main thread indefinitely; stopAgent itself calls System.exit.
                Thread.currentThread().join();
                break;
            case UPGRADE:
                upgradeAgent();
                // Keeps the main thread alive while work started by the patcher goes on in other
                // threads.
                Thread.currentThread().join();
                break;
            case SYNC:
                syncAgentStore();
                break;
            default:
                break;
            }

        } catch (Exception e) {
            // Matches failures whose cause is a RuntimeException, such as a manual start failure,
            // and prints that cause's message for the user.
            if (e.getCause() != null && e.getCause() instanceof RuntimeException) {
                //handle user driven exit exceptions and exit agent when manually triggered for install or start operations
                System.out.println(e.getCause().getMessage());
                LOGGER.log(Level.SEVERE, "RuntimeException encountered !!!", e);
            } else {
                System.out.println("Error encountered. See logs for more details.");
                LOGGER.log(Level.SEVERE, "Error encountered !!!", e);
            }
            // Both schedulers are stopped so no retry or restart check keeps the process running
            // after an error.
            stopAgentTaskScheduler();
            stopAgentRestartTaskScheduler();
        }
	}

	private static boolean isMinimumJavaVersion() {
        String version = System.getProperty("java.version");
        // Java 8 is told by its "1.8" prefix, as Java 18 also starts with "18" once dots are
        // removed. Dots are removed for Java 11 only: "11.0.2" becomes "1102".
        // agent is only supported on java 8 and java 11
        if (version.startsWith("1.8")) { // java 8
            return true;
        } else if (version.replace(".", "").startsWith("11")) { // java 11
            // Set on Java 11 only, before any agent class is loaded.
            System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
            return true;
        }
        System.out.println("Agent is only supported on Java version 8 or 11. Please set JAVA_HOME and PATH to the "
                + "location for Java (JDK 8 or JDK 11). Agent installation cannot proceed!!!");
        return false;
    } 

	// This is used to determine if Agent is configured for restart; the flag is reset once read
	static boolean checkRestartFlag() {
	     boolean restartFlag = false;
        try {
          // Read the flag from the CpiAgentAppIdStore class as loaded by the thread context class loader
          ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
          // Whichever loader is the context loader, the agent class loaders ask their parent first,
          // so this finds the one CpiAgentAppIdStore that the agent module also sets.
          Class agentClass = contextClassLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
          Field field = agentClass.getField("restart");
          restartFlag = (Boolean) field.get(null);
          // Reset right after reading, so the same upgrade does not cause a second restart.
          field.set(null, false);
        }  catch (Exception e) {
          // Just log, no need to throw exception as restart should not be blocked
          LOGGER.log(Level.WARNING, e.getMessage());
        } 
      // Returns false whenever the reflective read fails, so a failed read never triggers a
      // restart.
      return restartFlag;
    }
	
	/**
	 * Gets the command passed as argument.
	 * The expected command is {@link Command} in case-insensitive format.
	 * When no command is passed or an invalid command is passed, a warning message is shown
	 * and command is set to {@link Command#START}.
	 */
	private static Command getCommand(String[] args) {
		
		Command command = null;
		
		// No arguments defaults to START; only the first argument is read, and any others are
		// ignored.
		if (args.length == 0) {
			command = Command.START;
		}
		
		try {
			if (command == null) {
				// Case-insensitive match against the enum names; any other value falls back to
				// START with a warning.
				command = Command.valueOf(args[0].toUpperCase());	
			}
			
		} catch(IllegalArgumentException exp) {
			String warningMessage = MessageFormat.format("!!WARNING!! Invalid command {0} passed to the agent. Supported values are (case insensitive) ''{1}, {2}, {3}''. Executing default command ''START'' instead.", args[0], Command.INSTALL.name(), Command.START.name(), Command.STOP.name());
			System.out.println(warningMessage);
			command = Command.START;
		}
		
		return command;
	}

	private static void preStartAgent() throws Exception {

		// The hook is registered before the pid file is written, so the pid file is restored or
		// deleted on every normal JVM exit.
		addShutDownHook();

		persistAgentPID();
		
        // The start scheduler comes first; the restart checker runs every 30 seconds alongside it.
        startAgentTaskScheduler();

        startAgentRestartTaskScheduler();

	}
	
	public static AgentStartCommandTaskScheduler getAgentStartCommandTaskScheduler() {
	    return agentStartCommandTaskScheduler;
	}
	
	static void startAgentTaskScheduler() {
		if (agentStartCommandTaskScheduler == null) {
			agentStartCommandTaskScheduler = new AgentStartCommandTaskScheduler();
		}

		agentStartCommandTaskScheduler.start();
	}
	
	static void stopAgentTaskScheduler() {
		
		if (agentStartCommandTaskScheduler != null) {
			agentStartCommandTaskScheduler.stop();
		}
		  
		// Set to null even when already null, so the next start builds a new scheduler instead of
		// reusing a shut-down executor.
		agentStartCommandTaskScheduler = null;
	}
	
	private static void startAgentRestartTaskScheduler() {
    if (agentRestartTaskScheduler == null) {
      agentRestartTaskScheduler = new AgentRestartTaskScheduler();
    }
    agentRestartTaskScheduler.start();
	
  }
	
	private static void stopAgentRestartTaskScheduler() {
    
    if (agentRestartTaskScheduler != null) {
      agentRestartTaskScheduler.stop();
    }
      
    agentRestartTaskScheduler = null;
  }

	static void startAgent() throws Exception {

		// The third-party loader is created once and shared; the agent module loader is built new
		// on each start so upgraded jars are picked up.
		if (agentThirdPartyModuleLoader == null) {
			agentThirdPartyModuleLoader = createAgentThirdPartyModuleLoader();
		}

		ClassLoader agentModuleLoader = createAgentModuleLoader(agentThirdPartyModuleLoader);
		LOGGER.log(Level.INFO, "ClassLoader instance before switching to Thread-Context - " + CpiBootstrapLoader.class.getClassLoader());
		// Agent classes and checkRestartFlag resolve through the context loader, so it must be
		// switched before CpiAgentLoader is invoked.
		Thread.currentThread().setContextClassLoader(agentModuleLoader);
		LOGGER.log(Level.INFO, "Switched ClassLoader instance - " + Thread.currentThread().getContextClassLoader());
		Class agentRuntimeLoader = agentModuleLoader
                .loadClass("oracle.cloud.cpi.agent.CpiAgentLoader");
		Method method = agentRuntimeLoader.getMethod("startAgent");
		method.invoke(null);
		
	}

	private static void upgradeAgent() throws Exception {

		// agentThirdPartyModuleLoader is still null for these commands, so the module loader's
		// parent falls back to the loader of AgentClassLoader.
		ClassLoader agentModuleLoader = createAgentModuleLoader(agentThirdPartyModuleLoader);
		Thread.currentThread().setContextClassLoader(agentModuleLoader);

		Class agentPatcher = agentModuleLoader
				.loadClass("oracle.cloud.cpi.agent.install.AgentPatcher");
		
		Method method = agentPatcher.getMethod("runPatcher", boolean.class);

		method.invoke(null, Boolean.TRUE);
	}

	private static void syncAgentStore() throws Exception {

		ClassLoader agentModuleLoader = createAgentModuleLoader(agentThirdPartyModuleLoader);
		Thread.currentThread().setContextClassLoader(agentModuleLoader);

		Class agentPatcher = agentModuleLoader
				.loadClass("oracle.cloud.cpi.agent.install.AgentPatcher");
		
		Method method = agentPatcher.getMethod("syncAgent");
		method.invoke(null);
	}

	private static void stopAgent() throws Exception {

		ClassLoader agentModuleLoader = createAgentModuleLoader(agentThirdPartyModuleLoader);
		Thread.currentThread().setContextClassLoader(agentModuleLoader);

		// check if an agent exists
		File walletFile = new File(
		    Paths.get(System.getProperty("cloud.cpi.agent.home"), "agent", "cert", "agentstore.caks")
                .toAbsolutePath().normalize().toString());
		// The wallet file shows whether an agent was installed; without it nothing is stopped.
		if (!walletFile.exists()) {
			LOGGER.log(Level.INFO, "No existing agent installation found. Nothing to stop.");
			System.out.println("No existing agent installation found. Nothing to stop.");
		} else {
		
			String processId = null;
			try {
				// Only the first line of the pid file is read; the process is not killed here, and
				// the user is given the matching OS command.
				processId = getPersistedAgentPID();

				if (processId == null) {
					LOGGER.log(Level.INFO, "No running instances of this agent found on this machine. Nothing to stop.");
					System.out.println("No existing agent installation found. Nothing to stop.");				
				} else {
					String osName = System.getProperty("os.name"); 
					if (osName.toLowerCase().contains("linux")) {
			            System.out.println("Detected Platform is Linux. Please run the following command to stop the Agent : kill -9 "+processId); 
			        } else if(osName.toLowerCase().contains("mac")) {
			        	System.out.println("Detected Platform is Mac OS. Please run the following command to stop the Agent : kill -9 "+processId);
			        } else if(osName.toLowerCase().contains("windows")) {
			        	System.out.println("Detected Platform is Windows. Please run the following command to stop the Agent : Taskkill /PID "+processId+" /F");
			        } else {
			            System.out.println("Could not detect OS platform. Please kill the agent process with process id "+processId+" to stop the agent.");
			        }
					
					LOGGER.log(Level.INFO, "User triggered stop command issued. Probable options provided.");					
				}
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception encountered while trying to search for the java process to stop agent. Unable to proceed. Please stop manually. ", e);
				System.out.println("Exception encountered while trying to search for the java process to stop agent. Unable to proceed. Please stop manually. ");
			}
		}
		
		// Always exits, whatever the outcome above.
		System.exit(0);
	}
	
	private static String getRunningAgentProcess() {
		
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        // RuntimeMXBean names take the form "pid@host" on common JVMs, for example "12345@myhost"
        // gives "12345"; a name without '@' makes substring throw.
        String processId = processName.substring(0, processName.indexOf("@"));
     
        return processId;
    }

	public static void deletePidBackupFile() {
		File pidFileBackup = getPidBackupFile();
		if (pidFileBackup.exists()) {
			pidFileBackup.delete();
		}
	}
	
	private static File getPidFile() {
		// Resolved against the working directory, which the install path check ties to the agent
		// install location.
		Path path = Paths.get(getCurrentWorkingDirectory(), "pid");
		return new File(path.toAbsolutePath().normalize().toString());
	}
	
	private static File getPidBackupFile() {
		Path path = Paths.get(getCurrentWorkingDirectory(), "pid_bk");
		return new File(path.toAbsolutePath().normalize().toString());
	}

	private static String getPersistedAgentPID() throws Exception {
		
		String processId = null;
		File pidFile = getPidFile();
		
		if (pidFile.exists()) {
			try (FileReader reader=new FileReader(pidFile);) {
							
				BufferedReader buf = new BufferedReader(reader);
				processId = buf.readLine();
			}
		} 
		
		return processId;
	}
	
	/**
	 * Failure is only logged at INFO; callers carry on without the file.
	 */
	private static void renamePidFile(File sourceFile, File destinationFile) {	
			
	        try {
				Files.move(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				String logMsg = MessageFormat.format("Unable to create {0} file due to {1}", destinationFile.getName(), e.getMessage());
				LOGGER.log(Level.INFO, logMsg);
			}
	    }

	/**
	 * Any previous pid is kept in pid_bk until the start succeeds; the start task deletes it then,
	 * and otherwise the shutdown hook restores it.
	 */
	private static void persistAgentPID() throws Exception {
		String pid = getRunningAgentProcess();
		File pidFile = getPidFile();
		File pidFileBackup = getPidBackupFile();

		// Just try to remove old pid_bk if it still exists
		deletePidBackupFile();
		
		if (pidFile.exists()) {
			// rename the existing pid file to pid_bk
			renamePidFile(pidFile, pidFileBackup);
		}
		
		try (FileWriter writer=new FileWriter(pidFile);) {
	
			BufferedWriter buf = new BufferedWriter(writer);
			buf.write(pid);
			buf.flush();
		}
	}
	
	/**
	 * Get the current working directory.
	 * @return - the normalized absolute current working directory.
	 */
	private static String getCurrentWorkingDirectory() {
	    return Paths.get(".").toAbsolutePath().normalize().toString();
	}
	
	private static boolean agentInstallPathValidation() {
		// Passes only when this class was loaded from connectivityagent.jar in the current
		// directory; the path comparison ignores case.
		File connAgentJar = new File(Paths.get(Paths.get(".").toAbsolutePath().normalize().toString(), "connectivityagent.jar").toAbsolutePath().normalize().toString());
		
		try {
			File codeSourceFile = new File(CpiBootstrapLoader.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI());
			
			String jarFilePathGiven = codeSourceFile.getAbsolutePath();
			// Install path should match the current path
			if (connAgentJar.exists() && connAgentJar.toString().equalsIgnoreCase(jarFilePathGiven)) {
				return true;
			} else {
				System.out.println("Agent install/startup failed. Please ensure the agent install/startup command is attempted from agent install location.");					
				return false;
			}
			
		} catch(Exception e) {
			System.out.println("Failed path validation check on Agent install/startup. Please ensure the agent install/startup command is attempted from agent install location.");
		}
		
		return false;
	}

	private static void setEnvironmentVariables() {
	    
	    String currentWorkingDirectory = getCurrentWorkingDirectory();
	    
		//Set agent home which will be used in multiple places
		String agenthomePath = Paths.get(currentWorkingDirectory, "agenthome").toAbsolutePath().normalize().toString();
		System.setProperty("cloud.cpi.agent.home", agenthomePath);

		// SetProperty for log configuration file - this is needed prior initializing the logManager to ensure all java.util.logging.Logger use this configurations.
		Path path = Paths.get(agenthomePath, "agent", "config", "logging.properties");
		System.setProperty("java.util.logging.config.file", path.toAbsolutePath().normalize().toString());		
	}

	private static ClassLoader createAgentModuleLoader(ClassLoader parent) throws Exception {

		if (parent == null) {
			parent = AgentClassLoader.class.getClassLoader();
		}
		AgentClassLoader acl = new AgentClassLoader(new URL[0], parent);

		addLibJarsToClasspath(acl);

		return acl;

	}

	private static ClassLoader createAgentThirdPartyModuleLoader() throws Exception {

		AgentClassLoader acl = new AgentClassLoader(new URL[0], AgentClassLoader.class.getClassLoader());

		addThirdPartyJarsToClasspath(acl);

		return acl;
	}

	private static void addShutDownHook() {
		// Restores the earlier agent's pid when this run never finished starting, since pid_bk is
		// deleted after a successful start.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {

				File pidFile = getPidFile();
				File pidFileBackup = getPidBackupFile();
				
				// Restore the backed up pid file if present, otherwise delete the pid file
				if (pidFileBackup.exists()) {
					renamePidFile(pidFileBackup, pidFile);
				} else if (pidFile.exists()) {
					pidFile.delete();
				}

				System.out.println("Shutting down ...");          
                //When agent is shutting down, stop the task schedulers so the agent won't be started again.
                stopAgentTaskScheduler();
                stopAgentRestartTaskScheduler();
			}
		});
	}

	private static void addLibJarsToClasspath(AgentClassLoader acl) throws Exception {
		
		String agentLibDir = Paths.get(getCurrentWorkingDirectory(), "agenthome", "lib").toAbsolutePath().normalize().toString();
		addJarsToClasspath(acl, agentLibDir);
	}

	private static void addThirdPartyJarsToClasspath(AgentClassLoader acl) throws Exception {

		String agentLibDir = Paths.get(getCurrentWorkingDirectory(), "agenthome", "thirdparty", "lib").toAbsolutePath().normalize().toString();
		addThirdPartyJarsToClasspath(acl, agentLibDir);
	}
	
	private static void addThirdPartyJarsToClasspath(AgentClassLoader acl, String location) throws Exception {
		File dir = new File(location);

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Matches any name ending in "jar", in any case, including names without a dot.
				if (pathname.getName().toUpperCase().endsWith("JAR")) {
					return true;
				}
				return false;
			}
		};

		File[] allfiles = dir.listFiles(filter);

		// A missing directory gives null from listFiles, which adds nothing.
		if (allfiles == null || allfiles.length == 0) {
			return;
		}
		for (File file : allfiles) {
			acl.addJarToClasspath(file.getAbsolutePath());
		}
	}
	
	private static void addJarsToClasspath(AgentClassLoader acl, String location) throws Exception {
		File dir = new File(location);
		
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.getName().toUpperCase().endsWith("JAR")) {
					return true;
				}
				return false;
			}
		};
				
		File[] allfiles = dir.listFiles(filter);
		
		if(allfiles == null || allfiles.length == 0) {
			return;
		}		 
		
		for(File file: allfiles) {
		    // Only cpi_loader.jar is added from the lib directory; all other jars there are
		    // skipped.
		    if (file.getName().equalsIgnoreCase("cpi_loader.jar")) {
                acl.addJarToClasspath(file.getAbsolutePath());
                break;
            }
		}
	}
}
