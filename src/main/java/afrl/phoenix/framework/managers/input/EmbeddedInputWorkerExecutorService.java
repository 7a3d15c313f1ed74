package afrl.phoenix.framework.managers.input;

import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The most basic form of a {@code InputWorkerExecutorService}.
 *
 * <p>This is a {@code cooperative return} implementation of an {@link java.util.concurrent.ExecutorService} which
 * supports {@link InputWorker}s.
 *
 * <p>A single instance of this class can be assigned to one {@link InputManager}, and ensures
 * that the {@link ThreadPoolExecutor} is capable of working with that particular instance.
 */
public final class EmbeddedInputWorkerExecutorService extends ThreadPoolExecutor
    implements InputWorkerExecutorService {

    /** The maximum number of {@link InputWorker}s allowed in the pool. */
    private final int workerPoolSize;

    /**
     * The 1:1 {@link InputManager} for this {@link ThreadPoolExecutor} to support. This can only be set a single time.
     */
    private InputManager manager;

    /** Current number of {@link InputWorker}s allowed in the pool minus the total number of workers requested. */
    private int remainingWorkers;

    /**
     * Create a new instance of a {@code InputWorkerExecutorService} using the default {@code ThreadFactory}.
     *
     * <p>This implementation puts a hard upper limit on the number of workers allowed in this pool to the given
     * integer. That value is then split between multiple services that might use this class.
     *
     * @param workerPoolSize maximum size of the pool for all workers for this ExecutorService.
     *
     * @see java.util.concurrent.Executors#defaultThreadFactory()
     * @see ThreadPoolExecutor
     */
    @SuppressWarnings("squid:S2095") //pools of infinite things do not complete on their own
    public EmbeddedInputWorkerExecutorService(final int workerPoolSize) {
        // Core and maximum sizes are equal and the queue is unbounded. Tasks beyond workerPoolSize
        // therefore wait in the queue instead of starting extra threads or being rejected.
        super(workerPoolSize, workerPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.workerPoolSize = workerPoolSize;
        this.remainingWorkers = this.workerPoolSize;
    }

    /**
     * Create a new instance of a {@code InputWorkerExecutorService} using the given {@code ThreadFactory}.
     *
     * <p>This implementation puts a hard upper limit on the number of workers allowed in this pool to the given
     * integer. That value is then split between multiple services that might use this class.
     *
     * @param workerPoolSize maximum size of the pool for all workers for this ExecutorService.
     * @param threadFactory the {@link ThreadFactory} to use.
     *
     * @see ThreadPoolExecutor
     */
    @SuppressWarnings("squid:S2095") //pools of infinite things do not complete on their own
    public EmbeddedInputWorkerExecutorService(final int workerPoolSize, final ThreadFactory threadFactory) {
        super(workerPoolSize, workerPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
        this.workerPoolSize = workerPoolSize;
        this.remainingWorkers = this.workerPoolSize;
    }

    @Override
    public int getWorkerPoolSize() {
        return this.workerPoolSize;
    }

    @Override
    public int getRemainingInputWorkerPoolSize() {
        return this.remainingWorkers;
    }

    @Override
    public void registerInputManager(final InputManager manager) {
        Objects.requireNonNull(manager, "Cannot register a NULL InputManager!");

        if (this.manager != null) {
            throw new IllegalStateException("Already registered an InputManager! " + this.manager.getID());
        }

        // With a pool of 8 and a manager asking for 5 workers, 3 remain. Because only one manager
        // may register, remainingWorkers is either the full pool size or that value minus this
        // manager's maximum.
        if (this.remainingWorkers - manager.getMaximumNumberOfWorkers() < 0) {
            throw new IllegalStateException("This ExecutorService cannot support the requested number of " +
                "InputWorkers! " + manager.getMaximumNumberOfWorkers());
        } else {
            this.manager = manager;
            this.remainingWorkers -= this.manager.getMaximumNumberOfWorkers();
        }
    }

    @Override
    public boolean isAffiliatedWith(final InputManager manager) {
        // Valid only after registerInputManager has succeeded; before that, manager is null.
        return this.manager.equals(manager);
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        super.afterExecute(r, t);
        //some input managers *might* not be using futures
        if (r instanceof Future) {
            // submit() wraps tasks in a FutureTask, so submitted workers reach this branch and are
            // retired. Tasks passed to execute() as plain Runnables are skipped. This hook runs on
            // the worker thread after the task ends and needs a registered manager.
            this.manager.retireWorker((Future) r);
        }
    }
}
