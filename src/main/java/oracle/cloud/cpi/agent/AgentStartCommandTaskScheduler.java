package oracle.cloud.cpi.agent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
class AgentStartCommandTaskScheduler {
	/**
	 * A single thread, so a retry never overlaps with the start it follows.
	 */
	private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
	private volatile Future<?> scheduledTask = null;

	public void start() {
		try {
			// Waits for the start, so a failed manual install or start reaches main's catch
			submitTask(new AgentStartCommandTask()).get();
		} catch (ExecutionException e) {
			// Rethrows the task's own failure rather than the ExecutionException wrapper, so main
			// sees the original cause.
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set; start then returns without waiting for the start to
			// finish.
			Thread.currentThread().interrupt();
		}
	}
	private Future<?> submitTask(Runnable task) {
		scheduledTask = executorService.submit(task);
		return scheduledTask;
	}
	
	/**
	 * Replaces scheduledTask, so stop cancels only the latest submitted or scheduled task.
	 */
	Future<?> scheduleNextTask(Runnable task) {
		// Runs the retry once, 10 seconds from now
		scheduledTask = executorService.schedule(task, 10, TimeUnit.SECONDS);

		return scheduledTask;
	}

	 
	public void stop() {
		if (scheduledTask != null) {
			// cancel(false) lets a start already running finish; a pending retry never runs.
			scheduledTask.cancel(false);
		}
		
		executorService.shutdown();
		try {
			// Waits at most 5 seconds; after that stop returns even if a task is still running.
			executorService.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		

	}
}
