/*
 * Runs AgentRestartTask on one background thread, first at once and then 30 seconds after each run
 * ends, until stop cancels it.
 */
package oracle.cloud.cpi.agent;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
class AgentRestartTaskScheduler {
	private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Volatile so that stop, which the shutdown hook can call from another thread, sees the future
	 * stored by start.
	 */
	private volatile Future<?> scheduledTask = null;

	public void start() {
		scheduleNextTask(new AgentRestartTask());
	}
	private Future<?> submitTask(Runnable task) {
		scheduledTask = executorService.submit(task);
		return scheduledTask;
	}
	
	private Future<?> scheduleNextTask(Runnable task) {
		// Runs the restart check immediately and then every 30 seconds
		scheduledTask = executorService.scheduleWithFixedDelay(task, 0, 30, TimeUnit.SECONDS);

		return scheduledTask;
	}

	 
	public void stop() {
		if (scheduledTask != null) {
			// cancel(false) lets a check already running finish; shutdown then blocks new runs,
			// and the wait for them is capped at 5 seconds.
			scheduledTask.cancel(false);
		}
		
		executorService.shutdown();
		try {
			executorService.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt status so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		

	}
}
