package afrl.phoenix.framework.managers.input;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.logic.PacketBuildingLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PacketBuildingInputManager is a Java POJO (plain old java object) that is used
 * to perform the management of a Single Service Type that can spawn Many tasks to handle
 * Input Messages. Each individual PacketBuildingInputWorker that runs a task on behalf
 * of this manager will take a Single Input Message off the internal Input Queue, perform the specified
 * ServiceAction implemented by the ServiceLogic, and finally forward the result to the specified OutputManager.
 */
public final class PacketBuildingInputManager<I extends Data, O extends Message> implements InputManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketBuildingInputManager.class);

    /**
     * Nanos argument of the timed wait in removeWorker while it polls a cancelled worker's
     * isRunning(). It must stay within 0..999999.
     */
    private static final int REMOVE_WORKER_WAIT_INTERVAL = 10000;
    /**
     * Pause between polls in stopWorkers. wait() gives up this monitor, so other synchronized
     * calls can proceed meanwhile.
     */
    private static final int STOP_WORKERS_WAIT_INTERVAL = 5; //in milliseconds

    private final String managerId;
    private final String policyReport;
    private final BlockingQueue<I> inputQueue;
    /**
     * A null Future marks a worker that has been created but not yet submitted. startWorkers fills
     * these in, and retireWorker skips them when matching.
     */
    private final Map<InputWorker, Future<?>> workers;
    private final InputWorkerExecutorService inputExecutor;
    private final PacketBuildingLogic<I, O> logic;
    private final OutputManager<O> output;

    /**
     * Holds counts drained from the workers and the final counts of removed or retired workers, so
     * their work is not lost from the total.
     */
    private final AtomicLong messageCount = new AtomicLong(0);
    private int maximumInputWorkers = MAXIMUM_NUMBER_OF_WORKERS; // Will be updated with the configured max
    private int numberOfInputWorkers;
    private boolean workersRunning = false;

    /**
     * Private constructor for instances of {@link PacketBuildingInputManager.Builder}.
     *
     * @param serviceId       String id of the Service that uses this InputManager.
     * @param logic           {@link PacketBuildingLogic} reference passed to each {@link PacketBuildingInputWorker}.
     * @param output          OutputManager reference passed to each {@link PacketBuildingInputWorker}.
     * @param config          The ServiceConfig reference from the builder.
     * @param executor The ExecutorService from the {@link PacketBuildingInputManager.Builder}.
     */
    private PacketBuildingInputManager(String serviceId,
                                       PacketBuildingLogic<I, O> logic,
                                       OutputManager<O> output,
                                       ServiceConfig config,
                                       InputWorkerExecutorService executor) {
        //Extract unique ID of Service
        Objects.requireNonNull(serviceId, "PacketBuildingInputManager UID not allowed to be NULL!");
        if(serviceId.isEmpty()) {
            throw new IllegalArgumentException("PacketBuildingInputManager UID not allowed to be Empty!");
        }
        this.managerId = serviceId + "_PacketBuildingInputManager";

        //Extract configurable properties for this input manager
        Objects.requireNonNull(config, "ServiceConfig not allowed to be NULL!");
        // The worker count may exceed this maximum here, because the constructor loop does not
        // check it. Only addWorker enforces the cap.
        this.maximumInputWorkers = config.getMaximumInputWorkers();
        this.numberOfInputWorkers = config.getNumberOfInputWorkers();
        this.workers = new HashMap<>();

        //Grab reference to the Executor service
        Objects.requireNonNull(executor, "InputWorkerExecutorService not allowed to be NULL!");
        this.inputExecutor = executor;
        // Registration happens while the constructor is still running, so fields assigned below
        // are not yet set at this point.
        this.inputExecutor.registerInputManager(this);

        //Store reference to the logic used to process input data
        Objects.requireNonNull(logic, "ServiceLogic not allowed to be NULL!");
        this.logic = logic;

        //Create the internal Input Queue
        this.inputQueue = new ArrayBlockingQueue<>(config.getInternalBufferSize());

        //Store a Reference to the provided OutputManager
        Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
        this.output = output;

        //Create the configured number of Workers for the Input Queue
        try {
            // Workers are only created here. None runs until startWorkers submits it.
            for (int i = 0; i < config.getNumberOfInputWorkers(); i++) {
                // Each worker receives its own getLogic() result, but all of them take from the
                // same inputQueue.
                InputWorker worker = new PacketBuildingInputWorker<>(this.managerId, this.inputQueue,
                        this.logic.getLogic(), this.output);
                this.workers.put(worker, null);
            }
        } catch (ServiceLogic.ServiceLogicConstructionException e) {
            // A logic that cannot be built for a worker aborts construction entirely. No partial
            // manager is returned.
            throw new IllegalStateException(e);
        }

        //Generate a String detailing the Policy used to populate and handle the Input Queue
        this.policyReport = this.managerId + " process Data into InformationPackets via the " +
                logic.getClass().getSimpleName();
    }

    /**
     * Push one {@link Data} Payload to be processed by the {@link InputWorker}.
     *
     * @param inputMessage repeated Data payloads.
     * @throws InterruptedException if interrupted when waiting to add Data to the
     *                              blocking queue.
     */
	public void put(I inputMessage) throws InterruptedException {
		// Blocks until there is space in the queue. A null argument throws NullPointerException.
		inputQueue.put(inputMessage);
	}

    /**{@inheritDoc} */
    @Override
    public String getID() {
        return managerId;
    }

    /**{@inheritDoc} */
    @Override
    public int getMaximumNumberOfWorkers() {
        return this.maximumInputWorkers;
    }

    /**{@inheritDoc} */
    @Override
    public int getNumberOfWorkers() {
        return workers.size();
    }

    /**{@inheritDoc} */
    @Override
    public synchronized void resetStats() {
        this.messageCount.set(0);
        for(InputWorker worker : this.workers.keySet()) {
            worker.resetStats();
        }
    }

    /**{@inheritDoc} */
    @Override
    public synchronized void resetAverageMessageWaitTime() {
        for(InputWorker worker : this.workers.keySet()) {
            worker.resetAverageMessageWaitTime();
        }
    }

    /**{@inheritDoc} */
    @Override
    public synchronized long getAverageMessageWaitTime() {
        long waitTime = 0;
        for(InputWorker worker : this.workers.keySet()) {
            waitTime += worker.getAverageMessageWaitTime();
        }
        // This is the plain mean of the per-worker averages, not weighted by message count, and
        // integer division truncates it. Example: averages of 100 and 301 give 200. No workers
        // gives 0.
        return this.workers.isEmpty() ? 0 : waitTime / this.workers.size();
    }

    /**{@inheritDoc} */
    @Override
    public synchronized void resetAverageMessageHandlingTime() {
        for(InputWorker worker : this.workers.keySet()) {
            worker.resetAverageMessageHandlingTime();
        }
    }

    /**{@inheritDoc} */
    @Override
    public synchronized long getAverageMessageHandlingTime() {
        long handlingTime = 0;
        for(InputWorker worker : this.workers.keySet()) {
            handlingTime += worker.getAverageMessageHandlingTime();
        }
        return this.workers.isEmpty() ? 0 : handlingTime / this.workers.size();
    }

    /**{@inheritDoc} */
    @Override
    public synchronized long getNumberOfMessagesHandled() {
        // Each worker's counter is read and zeroed, so repeated calls accumulate into messageCount
        // rather than double counting. Example: a total of 10, with workers at 3 and 4, returns 17
        // and leaves both workers at 0.
        long messageCount = 0;
        for(InputWorker worker : this.workers.keySet()) {
            messageCount += worker.getNumberOfMessagesHandledAndReset();
        }
        return this.messageCount.addAndGet(messageCount);
    }

    /**{@inheritDoc} */
    @Override
    public synchronized void startWorkers() {
        // the workers retired by a stop are replaced
        while (this.workers.size() < this.numberOfInputWorkers && this.addWorker());
        // Every entry gets a fresh Future, including workers created by the refill loop above.
        // That loop runs while workersRunning is still false, so addWorker does not submit them
        // itself.
        for(Map.Entry<InputWorker, Future<?>> workerEntry : workers.entrySet()) {
            workerEntry.setValue(this.inputExecutor.submit(workerEntry.getKey()));
        }
        this.workersRunning = true;
    }

    /**{@inheritDoc} */
    @Override
    public synchronized void stopWorkers() throws LifecycleException {
        // Cleared first, so that addWorker and retireWorker see the stop and neither submit nor
        // replace workers during it.
        this.workersRunning = false;
        //Send Signal to Each Worker
        for(Future<?> workerFuture : this.workers.values()) {
            if(workerFuture != null) {
                // cancel(true) interrupts the blocking take(), which ends the worker's loop. A
                // null Future means the worker was never submitted.
                workerFuture.cancel(true);
            }
        }

        //Wait for all workers to Complete
        boolean running = true;
        while(running) {
            running = false;
            for(InputWorker worker : this.workers.keySet()) {
                // The loop ends only when every worker has left run(), which means each worker's
                // logic.cleanup() has already run.
                running |= worker.isRunning();
            }

            try {
                wait(STOP_WORKERS_WAIT_INTERVAL);
            } catch (InterruptedException e) {
                // The pending InterruptedException clears the thread's interrupt flag, and this
                // exception does not set it again.
                throw new LifecycleException("Interrupted while waiting for InputWorkers to complete", e);
            }
        }
    }

    /**{@inheritDoc} */
    @Override
    public boolean isAvailable() {
        return this.workersRunning;
    }

    /**{@inheritDoc} */
    @Override
    public void shutdown() throws LifecycleException {
        synchronized(this) {
            if(this.workersRunning) {
                // The executor must not be shut down under running workers. Callers must call
                // stopWorkers first.
                throw new LifecycleException("PacketBuildingInputManager " + this.managerId +
                        " cannot be shutdown if the InputWorkers are still running! Stop workers first!");
            }

            //Shutdown the Input Executor Service and Prevent further Task Assignments
            this.inputExecutor.shutdownNow();

            if(!this.logic.cleanup()) {
                throw new LifecycleException("BacketBuildingInputManager " + this.managerId +
                        " failed to shutdown completely.");
            }
        }
    }

    /**{@inheritDoc} */
    @Override
    public synchronized boolean addWorker() {
        boolean success = false;
        // Returns false when the cap is reached. This is what ends the refill loop in
        // startWorkers.
        if(this.workers.size() < this.maximumInputWorkers) {

            InputWorker worker = null;
            try {
                worker = new PacketBuildingInputWorker<>(this.managerId, this.inputQueue,
                        this.logic.getLogic(), this.output);
                // The worker is placed in the map before submission, so the catch block can remove
                // it again if the executor rejects it.
                this.workers.put(worker, null);

                // While the workers are stopped, the new worker waits with a null Future until the
                // next startWorkers.
                if(this.workersRunning) {
                    Future<?> workerFuture = this.inputExecutor.submit(worker);
                    this.workers.put(worker, workerFuture);
                }
                success = true;
            }  catch (ServiceLogic.ServiceLogicConstructionException | RejectedExecutionException e) {
                this.workers.remove(worker);
                success = false;
            }
        }

        return success;
    }

    /**
     * {@inheritDoc}
     * Removes the first worker found in the worker map, keeping at least one worker.
     */
    @Override
    public synchronized boolean removeWorker() {
        boolean success = false;
        // At least one worker is always kept. Which entry counts as the first depends on HashMap
        // iteration order.
        if(this.workers.size() > 1 && this.workers.entrySet().iterator().hasNext()) {
            success = true;

            //Find the Worker TO Remove
            Map.Entry<InputWorker, Future<?>> workerEntry = this.workers.entrySet().iterator().next();
            // A worker that was never submitted, or has already finished, is removed without a
            // cancel. success stays true for it.
            if (workerEntry.getValue() != null && !workerEntry.getValue().isDone()) {
                success = workerEntry.getValue().cancel(true);
            }

            // The Future in the map must still match this entry's Future for the removal to count
            // as success.
            success = success && Objects.equals(workerEntry.getValue(), this.workers.remove(workerEntry.getKey()));

            //Sync with the worker shutting down
            if(success) {
                boolean interrupted = false;
                // The nonzero nanos argument makes this a timed wait, so isRunning() is polled
                // again even if notify is never called.
                while (workerEntry.getKey().isRunning()) {
                    try {
                        wait(0, REMOVE_WORKER_WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Interrupted while waiting for InputWorker to complete!", e);
                        // The interrupt is remembered and the wait continues, so the worker is
                        // still seen to stop. The flag is set again after the loop.
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // The worker's remaining count is added only after it has stopped, so messages it
                // handled at the end are included.
                long lastHandled = workerEntry.getKey().getNumberOfMessagesHandled();
                this.messageCount.addAndGet(lastHandled);
            }
        }

        return success;
    }

    /**{@inheritDoc} */
    @Override
    public synchronized boolean retireWorker(Future<?> workerFuture) {
        InputWorker worker = null;

        // Matching is done by Future, so only workers that have been submitted can be retired.
        for(Map.Entry<InputWorker, Future<?>> workerEntry : this.workers.entrySet()) {
            Future<?> future = workerEntry.getValue();
            if (future == null) {
                continue;
            }

            if (future.equals(workerFuture)) {
                worker = workerEntry.getKey();
                break;
            }
        }

        // A Future this manager does not know gives false and changes nothing.
        if (worker == null) {
            return false;
        }

        if(!workerFuture.isDone()) {
            workerFuture.cancel(true);
        }

        boolean success = workerFuture.equals(this.workers.remove(worker));

        // The retired worker's final count is kept in the manager total.
        long lastHandled = worker.getNumberOfMessagesHandled();
        this.messageCount.addAndGet(lastHandled);

        // a worker that ended by itself is replaced while the workers run
        if (this.workersRunning && !workerFuture.isCancelled()) {
            this.addWorker();
        }

        return success;
    }

    /**{@inheritDoc} */
    @Override
    public synchronized long getFirstMessageHandledTime() {
        // With no workers, this returns Long.MAX_VALUE. The values come from System.nanoTime, so
        // they can only be compared within the same JVM.
        long firstTime = Long.MAX_VALUE;

        for(InputWorker worker : this.workers.keySet()){
            if (worker.getFirstMessageHandledTime() < firstTime) {
                firstTime = worker.getFirstMessageHandledTime();
            }
        }
        return firstTime;
    }

    /**{@inheritDoc} */
    @Override
    public synchronized long getLastMessageHandledTime() {
        // With no workers, this returns 0.
        long lastTime = 0L;

        for (InputWorker worker : this.workers.keySet()) {
            if (worker.getLastMessageHandledTime() > lastTime) {
                lastTime = worker.getLastMessageHandledTime();
            }
        }
        return lastTime;
    }

    /**{@inheritDoc} */
    @Override
    public String getMangerPolicy()  {
        return this.policyReport;
    }

    public static <I extends Data, O extends Message> Builder<I, O> builder(String serviceId,
            ServiceConfig config) {
        return new Builder<>(serviceId, config);
    }

    /**
     * Builder for a {@link PacketBuildingInputManager} which builds Messages based on ingested {@link Data}
     * using a {@link PacketBuildingLogic}.
     *
     * Example Construction:<br>
     * {@code
     *      InputManager input =
     *            PacketBuildingInputManager.builder("myId", config)
     *                  .setServiceLogic(logic)
     *                  .setOutputManager(manager)
     *                  .build();
     * }
     *
     */
    public static final class Builder<I extends Data, O extends Message>
            implements InputManagerBuilder<I, O> {
        private final String serviceId;
        private final ServiceConfig config;
        private InputWorkerExecutorService executor;
        private PacketBuildingLogic<I, O> logic;
        private OutputManager<O> output;

        /**
         * Instantiates a new Builder with required information.
         *
         * @param serviceId UID of Service for which this Manager will be working
         * @param config static configuration of the Service
         */
        public Builder(String serviceId, ServiceConfig config) {
            Objects.requireNonNull(serviceId, "Service ID not allowed to be NULL!");
            if(serviceId.isEmpty()) {
                throw new IllegalArgumentException("Service ID not allowed to be Empty!");
            }
            this.serviceId = serviceId;

            Objects.requireNonNull(config, "ServiceConfig not allowed to be NULL!");
            this.config = config;

            // This default executor is sized to the configured maximum.
            // setInputWorkerExecutorService replaces it, and the same instance is passed to every
            // build().
            this.executor = new EmbeddedInputWorkerExecutorService(this.config.getMaximumInputWorkers());
        }

        /**{@inheritDoc} */
        @Override
        public InputManagerBuilder<I, O> setServiceLogic(
                ServiceLogic<I,O> logic) {
            Objects.requireNonNull(logic, "PacketBuildingLogic not allowed to be NULL!");
            // The runtime cast checks the class, so a ServiceLogic that is not a
            // PacketBuildingLogic throws ClassCastException here and not in build().
            this.logic = (PacketBuildingLogic<I, O>) logic;
            return this;
        }

        /**{@inheritDoc} */
        @Override
        public InputManagerBuilder<I, O> setOutputManager(OutputManager<O> output) {
            Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
            this.output = output;
            return this;
        }

        /**{@inheritDoc} */
        @Override
        public InputManagerBuilder<I, O> setInputWorkerExecutorService(InputWorkerExecutorService executor) {
            Objects.requireNonNull(executor, "InputWorkerExecutorService not allowed to be NULL!");
            this.executor = executor;
            return this;
        }

        /**{@inheritDoc} */
        @Override
        public InputManager build() {
            // The service id and config were already validated by the Builder constructor. Only
            // logic and output can still be missing at this point.
            if (logic == null) {
                throw new IllegalStateException(
                        "Cannot construct BasicInputManager without providing a PacketBuildingLogic!");
            }

            if (output == null) {
                throw new IllegalStateException(
                        "Cannot construct PacketBuildingInputManager without providing an OutputManager!");
            }
            return new PacketBuildingInputManager<> (this.serviceId,
                    this.logic, this.output, this.config, this.executor);
        }
    }
}
