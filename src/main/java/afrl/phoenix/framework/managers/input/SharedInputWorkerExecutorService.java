/*
 * Fixed-size thread pool shared by several input managers, each reserving worker slots from it at
 * registration. remainingWorkers starts at the pool size and drops by each new manager's maximum
 * worker count, and registration fails once a request no longer fits. afterExecute offers each
 * finished task to the registered managers until one of them claims it.
 */
package afrl.phoenix.framework.managers.input;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SharedInputWorkerExecutorService extends ThreadPoolExecutor implements InputWorkerExecutorService {

	private final int workerPoolSize;
	private final Set<InputManager> managers = new CopyOnWriteArraySet<>();
	private volatile int remainingWorkers;
	
	public SharedInputWorkerExecutorService(final int workerPoolSize) {
		// Core and maximum sizes are equal and the queue is unbounded, so the pool stays at
		// workerPoolSize threads and extra tasks wait in the queue.
		super(workerPoolSize, workerPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		this.workerPoolSize = workerPoolSize;
		this.remainingWorkers = this.workerPoolSize;
	}
	
	public SharedInputWorkerExecutorService(final int workerPoolSize, final ThreadFactory threadFactory) {
		super(workerPoolSize, workerPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
		this.workerPoolSize = workerPoolSize;
		this.remainingWorkers = this.workerPoolSize;
	}

	@Override
	public int getWorkerPoolSize() {
		return workerPoolSize;
	}

	@Override
	public synchronized int getRemainingInputWorkerPoolSize() {
		return remainingWorkers;
	}

	@Override
	public synchronized void registerInputManager(final InputManager manager) {
		Objects.requireNonNull(manager, "Cannot register a NULL InputManager!");
		
		// Registering the same manager again reserves nothing more.
		if(!managers.contains(manager)) {
			// Must ensure it can support the requested number of InputWorkers
			if((remainingWorkers  - manager.getMaximumNumberOfWorkers()) >= 0) {
				remainingWorkers  -= manager.getMaximumNumberOfWorkers();
				managers.add(manager);
			}
			else {
				throw new IllegalStateException("This ExecutorService cannot support the requested number of InputWorkers! "+manager.getMaximumNumberOfWorkers());
			}
		}
	}

	@Override
	public synchronized boolean isAffiliatedWith(final InputManager manager) {
		return managers.contains(manager);
	}
	
	@Override
	protected void afterExecute(final Runnable r, final Throwable t) {
	   super.afterExecute(r, t); 	   
	   // Tasks passed to submit are wrapped in a FutureTask, which is a Future; runnables that are
	   // not Futures are offered to no manager.
	   if(r instanceof Future) {
		   for(final InputManager manager : managers) {
			   // Find the InputManager that the Runnable r belongs to
			   if(manager.retireWorker((Future<InputWorker>)r)) {
				   // No need to interact with the other InputManagers at this point
				   return;
			   }
		   }
	   }
	}
}
