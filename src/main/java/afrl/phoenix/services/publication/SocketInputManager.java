/*
 * Reads data from a SocketListener with a pool of workers that run on an
 * InputWorkerExecutorService. Each worker turns every received buffer into InformationPackets
 * through its own copy of the publication logic and routes them to an OutputManager. The manager
 * maps each worker to its Future, which is null while the worker is not submitted, and its
 * synchronized methods guard that map. Callers must build through Builder, then call startWorkers,
 * then stopWorkers, then shutdown. Per-worker counters are drained into the manager's atomic
 * totals whenever they are read or a worker is removed or retired.
 */
package afrl.phoenix.services.publication;

import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.framework.managers.input.EmbeddedInputWorkerExecutorService;
import afrl.phoenix.framework.managers.input.InputManager;
import afrl.phoenix.framework.managers.input.InputWorker;
import afrl.phoenix.framework.managers.input.InputWorkerExecutorService;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class binds an {@link SocketListener} to an {@link SocketPublicationLogic}, and passes the generated
 * {@link InformationPacket}(s) to an
 * {@link afrl.phoenix.framework.managers.output.OutputManager}.
 * <p>
 *
 * @param <M>
 *     The type of {@link Message} published using this Manager.
 */
public final class SocketInputManager<M extends Message> implements InputManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SocketInputManager.class);

    /**
     * Passed as the nanosecond argument of wait in removeWorker, so each poll is a short timed
     * wait and not the indefinite wait that wait(0, 0) would be.
     */
    private static final int REMOVE_WORKER_WAIT_INTERVAL = 10000;
    /**
     * Milliseconds between the polls in stopWorkers that check whether every worker has finished.
     */
    private static final int STOP_WORKERS_WAIT_INTERVAL = 5;

    private final String managerId;
    private final String policyReport;

    private final SocketListener listener;

    /**
     * Maps each worker to the Future returned when it was submitted; a null value marks a worker
     * that exists but was never submitted. A HashMap is not thread-safe, so the manager reads and
     * changes it only while holding its own monitor.
     */
    private final Map<SocketInputWorker<M>, Future<?>> workers;
    private final InputWorkerExecutorService inputExecutor;

    private final SocketPublicationLogic<M> spl;
    private final OutputManager<M> output;

    /**
     * Running totals built by draining the workers' get-and-reset counters, so they also keep the
     * counts of workers that were removed or retired.
     */
    private final AtomicLong messageReceivedCount = new AtomicLong(0);
    private final AtomicLong messageCount = new AtomicLong(0);

    /**
     * Starts at the limit inherited from InputManager, and the constructor replaces it with the
     * configured maximum; addWorker refuses to grow the map past it.
     */
    private int maximumInputWorkers = MAXIMUM_NUMBER_OF_WORKERS;
    /**
     * Target pool size that startWorkers restores after workers were removed or retired.
     */
    private int numberOfInputWorkers;

    /**
     * Decides whether addWorker submits a new worker at once, whether shutdown is allowed, and
     * whether retireWorker replaces a worker that ended by itself.
     */
    private boolean workersRunning = false;

    /**
     * Creates a new {@link SocketInputManager}.
     * <p>
     *
     * @param serviceId
     *     The {@link String} uniquely identifying the Service controlling this Manager. A "_SocketInputManager" is
     *     automatically appended to the UID.
     * @param listener The {@link SocketListener} from which data is received.
     * @param spl
     *     The {@link SocketPublicationLogic} used to process the data received from the listener.
     * @param output
     *     The {@link OutputManager} that receives the processed data.
     * @param config
     *     The {@link ServiceConfig} Associated with the Service controlling this Manager.
     * @param executor
     *     The {@link InputWorkerExecutorService} used to perform the reading of the Input packet streams.
     */
    private SocketInputManager(final String serviceId, final SocketListener listener,
            final SocketPublicationLogic<M> spl, final OutputManager<M> output, final ServiceConfig config,
            final InputWorkerExecutorService executor)
    {
        Objects.requireNonNull(serviceId, "PacketBuildingInputManager UID not allowed to be NULL!");
        if (serviceId.isEmpty())
        {
            throw new IllegalArgumentException(
                    "PacketBuildingInputManager UID not allowed to be Empty!");
        }
        // The derived ID prefixes the error messages below and the name of every worker thread.
        this.managerId = serviceId + "_SocketInputManager";

        Objects.requireNonNull(config, this.managerId + "ServiceConfig not allowed to be NULL!");
        this.maximumInputWorkers = config.getMaximumInputWorkers();
        this.numberOfInputWorkers = config.getNumberOfInputWorkers();
        this.workers = new HashMap<>();

        Objects.requireNonNull(executor, this.managerId
                + "InputWorkerExecutorService not allowed to be NULL!");
        this.inputExecutor = executor;
        this.inputExecutor.registerInputManager(this);

        Objects.requireNonNull(spl, this.managerId + "SocketPublicationLogic not allowed to be NULL!");
        this.spl = spl;

        Objects.requireNonNull(listener, this.managerId + "SocketListener cannot be NULL!");
        this.listener = listener;

        Objects.requireNonNull(output, this.managerId + "OutputManager Reference not allowed to be NULL!");
        this.output = output;

        try
        {
            // Creates the configured number of workers without submitting them, so each holds a
            // null Future until startWorkers. Each worker gets its own logic from spl.getLogic(),
            // but all of them share the listener and the OutputManager.
            for (int i = 0; i < config.getNumberOfInputWorkers(); ++i)
            {
                SocketInputWorker<M> worker = new SocketInputWorker<>(this.managerId, this.listener, this.spl.getLogic(),
                        this.output);
                this.workers.put(worker, null);
            }
        }
        catch (ServiceLogic.ServiceLogicConstructionException ex)
        {
            // A failure to build a worker's logic becomes unchecked, so construction fails without
            // any partly built manager escaping.
            throw new IllegalStateException(ex);
        }

        // Built once, because the listener and logic classes cannot change after construction.
        this.policyReport = this.managerId + " processes binary messages received over the network " +
                "through "
                + this.listener.getClass().getSimpleName() + " into InformationPackets via the "
                + this.spl.getClass().getSimpleName() + ".";
    }

    @Override
    public String getID()
    {
        return this.managerId;
    }

    public URI getListenerURI()
    {
        return this.listener.getURI();
    }

    @Override
    public int getMaximumNumberOfWorkers()
    {
        return this.maximumInputWorkers;
    }

    @Override
    public int getNumberOfWorkers()
    {
        // Counts every worker in the map, whether or not it has been submitted.
        return this.workers.size();
    }

    @Override
    public synchronized void resetStats()
    {
        this.messageCount.set(0);
        this.messageReceivedCount.set(0);
        for (InputWorker worker : this.workers.keySet())
        {
            worker.resetStats();
        }
    }

    @Override
    public synchronized void resetAverageMessageWaitTime()
    {
        for (InputWorker worker : this.workers.keySet())
        {
            worker.resetAverageMessageWaitTime();
        }
    }

    @Override
    public synchronized long getAverageMessageWaitTime()
    {
        long waitTime = 0;
        for (InputWorker worker : this.workers.keySet())
        {
            waitTime += worker.getAverageMessageWaitTime();
        }

        // Averages the per-worker averages without weighting by message count, using integer
        // division. Two workers averaging 100 and 300 give 200, and an empty pool gives 0 and not
        // a division by zero.
        return this.workers.isEmpty() ? 0 : (waitTime / this.workers.size());
    }

    @Override
    public synchronized void resetAverageMessageHandlingTime()
    {
        for (InputWorker worker : this.workers.keySet())
        {
            worker.resetAverageMessageHandlingTime();
        }
    }

    @Override
    public synchronized long getAverageMessageHandlingTime()
    {
        long handlingTime = 0;
        for (InputWorker worker : this.workers.keySet())
        {
            handlingTime += worker.getAverageMessageHandlingTime();
        }

        return this.workers.isEmpty() ? 0 : (handlingTime / this.workers.size());
    }

    /**
     * Draining resets each worker's received counter, so every call adds only what arrived since
     * the previous call. With workers at 3 and 5 and a total of 10, the total becomes 18 and both
     * workers read 0 afterwards.
     */
    public synchronized long getNumberOfMessagesReceived()
    {
        // get the last processed count
        long messageReceivedCount = 0;
        for (SocketInputWorker<M> worker : this.workers.keySet())
        {
            messageReceivedCount += worker.getNumberOfMessagesReceivedAndReset();
        }
        // update our local counter
        return this.messageReceivedCount.addAndGet(messageReceivedCount);
    }

    @Override
    public synchronized long getNumberOfMessagesHandled()
    {
        // The return value is discarded; the call only keeps the received total in step with the
        // handled total.
        this.getNumberOfMessagesReceived();// calling this updates the received count, so just call it

        // get the last processed count
        long messageCount = 0;
        for (InputWorker worker : this.workers.keySet())
        {
            messageCount += worker.getNumberOfMessagesHandledAndReset();
        }
        // update our local counter
        return this.messageCount.addAndGet(messageCount);
    }

    @Override
    public synchronized void startWorkers() throws LifecycleException
    {
        // The listener starts first so that workers blocking in receive have a live source. The
        // refill loop then runs while workersRunning is still false, so addWorker only stores new
        // workers with null Futures, and the loop below submits each of them exactly once.
        this.listener.start();

        // the workers retired by a stop are replaced
        while (this.workers.size() < this.numberOfInputWorkers && this.addWorker());
        // now that the listener is started, start the workers
        for (Map.Entry<SocketInputWorker<M>, Future<?>> workerEntry : this.workers.entrySet())
        {
            // Workers kept from an earlier stop are submitted again, and the new Future replaces
            // the cancelled one.
            workerEntry.setValue(this.inputExecutor.submit(workerEntry.getKey()));
        }

        // Set only after every worker is submitted, so addWorker calls made earlier in this method
        // do not submit workers twice.
        this.workersRunning = true;
    }

    @Override
    public synchronized void stopWorkers() throws LifecycleException
    {
        // Cleared first so that a worker retired during the stop is not replaced and addWorker no
        // longer submits. The listener is then stopped, which makes a blocked receive end with a
        // ClosedChannelException.
        this.workersRunning = false;
        // stop the listener before stopping the workers
        this.listener.stop();

        // request that all the workers stop
        for (Future<?> workerFuture : this.workers.values())
        {
            // A null Future belongs to a worker that was never submitted, so nothing runs for it.
            if (workerFuture != null)
            {
                workerFuture.cancel(true);// request to stop the worker thread
            }
        }

        // wait for all threads to finish
        boolean running = true;
        // Polls until one full pass finds no running worker. wait releases the monitor, so other
        // synchronized calls such as retireWorker can run between polls. An interrupt aborts the
        // stop with a LifecycleException.
        while (running)
        {
            running = false;
            for (InputWorker worker : this.workers.keySet())
            {
                running |= worker.isRunning();
            }

            try
            {
                this.wait(STOP_WORKERS_WAIT_INTERVAL);
            }
            catch (InterruptedException iex)
            {
                throw new LifecycleException("Interrupted while waiting for InputWorkers to complete", iex);
            }
        }
    }

    @Override
    public boolean isAvailable()
    {
        return this.workersRunning;
    }

    @Override
    public void shutdown() throws LifecycleException
    {
        synchronized (this)
        {
            // Shutdown is only allowed after stopWorkers. It then shuts down the executor, the
            // listener and the logic in that order, so if the logic fails to clean up, the
            // executor and listener are already shut down when the exception is thrown.
            if (this.workersRunning)
            {
                throw new LifecycleException("PacketBuildingInputManager " + this.managerId
                        + " cannot be shutdown if the InputWorkers are still running! Stop workers first!");
            }

            // kill all the threads we handed off to the executor service
            this.inputExecutor.shutdownNow();

            // clean up the listener
            this.listener.shutdown();

            // clean up the Publication Logic
            if (!this.spl.cleanup())
            {
                throw new LifecycleException(
                        "BacketBuildingInputManager " + this.managerId + " failed to shutdown completely.");
            }
        }
    }

    @Override
    public synchronized boolean addWorker()
    {
        boolean success = false;

        // Returns false without change once the pool is at its maximum.
        if (this.workers.size() < this.maximumInputWorkers)
        {
            SocketInputWorker<M> worker = null;
            try
            {
                worker = new SocketInputWorker<>(this.managerId, this.listener, this.spl.getLogic(),
                        this.output);
                // The worker is stored with a null Future first, so a rejected submission can be
                // undone by the catch below; while workers run, the Future then replaces the null.
                this.workers.put(worker, null);

                if (this.workersRunning)
                {
                    Future<?> workerFuture = this.inputExecutor.submit(worker);
                    this.workers.put(worker, workerFuture);
                }

                success = true;
            }
            catch (ServiceLogic.ServiceLogicConstructionException | RejectedExecutionException ex)
            {
                // When getLogic failed, the worker is null, which matches no key, so the map stays
                // as it was.
                this.workers.remove(worker);
                success = false;
            }
        }

        return success;
    }

    @Override
    public synchronized boolean removeWorker()
    {
        boolean success = false;

        // Never removes the last worker; with a single worker it returns false.
        if (this.workers.size() > 1 && this.workers.entrySet().iterator().hasNext())
        {
            // The entry taken is whatever the HashMap iterates first, so insertion order does not
            // decide which worker is removed.
            success = true;
            // get a worker
            Map.Entry<SocketInputWorker<M>, Future<?>> workerEntry = this.workers.entrySet().iterator().next();

            // kill the worker
            if (workerEntry.getValue() != null && !workerEntry.getValue().isDone())
            {
                // If the cancel fails because the task has already completed, success becomes
                // false and the worker stays in the map.
                success = workerEntry.getValue().cancel(true);
            }

            // remove the worker if the cancel succeeded
            success = (success && Objects.equals(workerEntry.getValue(), this.workers.remove(workerEntry.getKey())));

            // Removal counts only if the removed value equals the entry's Future; for a worker
            // never submitted, both are null and Objects.equals still holds.
            if (success)
            {
                // wait until the worker is finished
                boolean interrupted = false;
                // Waits until the worker's run method has finished its cleanup. An interrupt is
                // only recorded so that the wait continues, and the flag is restored afterwards
                // for the caller.
                while (workerEntry.getKey().isRunning())
                {
                    try
                    {
                        this.wait(0, REMOVE_WORKER_WAIT_INTERVAL);
                    }
                    catch (InterruptedException ex)
                    {
                        LOGGER.warn("Interrupted while waiting for InputWorker to complete!", ex);
                        interrupted = true;
                    }
                }
                if (interrupted)
                {
                    Thread.currentThread().interrupt();
                }

                // The non-resetting read returns what was handled since the last drain, so adding
                // it keeps the removed worker's messages in the total.
                long lastHandled = workerEntry.getKey().getNumberOfMessagesHandled();
                this.messageCount.addAndGet(lastHandled);
            }
        }

        return success;
    }

    @Override
    public String getMangerPolicy()
    {
        return this.policyReport;
    }

    @Override
    public synchronized boolean retireWorker(Future<?> workerFuture)
    {
        // Finds the worker by its Future; entries with a null Future are skipped because an
        // unsubmitted worker cannot have that Future.
        SocketInputWorker<M> worker = null;
        for (Map.Entry<SocketInputWorker<M>, Future<?>> workerEntry : this.workers.entrySet())
        {
            Future<?> future = workerEntry.getValue();

            if (future == null)
            {
                continue;
            }

            if (future.equals(workerFuture))
            {
                worker = workerEntry.getKey();
                break;
            }
        }

        // A Future that matches no entry belongs to a worker already removed by removeWorker or by
        // an earlier retire.
        if (worker == null)
        {
            // worker already removed
            return false;
        }

        // Cancelling a task that is still going interrupts its thread; a task already done is left
        // as is.
        if (!workerFuture.isDone())
        {
            // stop the future if needed
            workerFuture.cancel(true);
        }

        // Success needs the map to have held exactly this Future for the worker.
        boolean success = workerFuture.equals(this.workers.remove(worker));

        // Folds in the counts handled since the last drain, as removeWorker does.
        long lastHandled = worker.getNumberOfMessagesHandled();
        this.messageCount.addAndGet(lastHandled);

        // a worker that ended by itself is replaced while the workers run
        if (this.workersRunning && !workerFuture.isCancelled())
        {
            // isCancelled is true for workers cancelled here, by stopWorkers or by removeWorker,
            // so only a task that completed on its own, such as after a network read failure, gets
            // a replacement. The replacement obeys the worker cap, and its result is ignored.
            this.addWorker();
        }

        return success;
    }

    @Override
    public synchronized long getFirstMessageHandledTime()
    {
        // Returns Long.MAX_VALUE when there are no workers; otherwise it takes the smallest
        // timestamp the workers report.
        long firstTime = Long.MAX_VALUE;

        for (InputWorker worker : this.workers.keySet())
        {
            if (worker.getFirstMessageHandledTime() < firstTime)
            {
                firstTime = worker.getFirstMessageHandledTime();
            }
        }

        return firstTime;
    }

    @Override
    public synchronized long getLastMessageHandledTime()
    {
        // Returns 0 when there are no workers; otherwise it takes the largest timestamp the
        // workers report.
        long lastTime = 0;

        for (InputWorker worker : this.workers.keySet())
        {
            if (worker.getLastMessageHandledTime() > lastTime)
            {
                lastTime = worker.getLastMessageHandledTime();
            }
        }

        return lastTime;
    }

    /**
     * Collects the manager's parts. The service ID, listener and config are fixed by the
     * constructor, the logic and OutputManager must be set before build, and the executor may be
     * replaced.
     */
    public static final class Builder<M extends Message>
    {
        private final String serviceId;
        private final SocketListener listener;
        private final ServiceConfig config;
        private InputWorkerExecutorService executor;
        private SocketPublicationLogic<M> logic;
        private OutputManager<M> output;

        public Builder(String serviceId, SocketListener listener, ServiceConfig config)
        {
            Objects.requireNonNull(serviceId, "Service ID not allowed to be NULL!");
            if (serviceId.isEmpty())
            {
                throw new IllegalArgumentException("Service ID not allowed to be Empty!");
            }
            this.serviceId = serviceId;

            Objects.requireNonNull(config, "ServiceConfig not allowed to be NULL!");
            this.listener = listener;

            Objects.requireNonNull(config, "ServiceConfig not allowed to be NULL!");
            this.config = config;

            // A default executor sized to the configured maximum is created at once and is
            // discarded if setInputWorkerExecutorService supplies another.
            this.executor = new EmbeddedInputWorkerExecutorService(this.config.getMaximumInputWorkers());
        }

        public Builder<M> setServiceLogic(SocketPublicationLogic<M> logic)
        {
            Objects.requireNonNull(logic, "SocketPublicationLogic not allowed to be NULL!");
            this.logic = logic;
            return this;
        }

        public Builder<M> setOutputManager(OutputManager<M> output)
        {
            Objects.requireNonNull(output, "OutputManager not allowed to be NULL!");
            this.output = output;
            return this;
        }

        public Builder<M> setInputWorkerExecutorService(InputWorkerExecutorService executor)
        {
            Objects.requireNonNull(executor, "InputWorkerExecutorService not allowed to be NULL!");
            this.executor = executor;
            return this;
        }

        /**
         * Checks only the parts that have no default; the manager's constructor checks the rest
         * again.
         */
        public SocketInputManager<M> build()
        {
            if (this.logic == null)
            {
                throw new IllegalStateException(
                        "Cannot construct BasicInputManager without providing a SocketPublicationLogic!");
            }
            if (this.output == null)
            {
                throw new IllegalStateException(
                        "Cannot construct SocketInputManager without providing an OutputManager!");
            }
            return new SocketInputManager<>(this.serviceId, this.listener, this.logic, this.output,
                    this.config, this.executor);
        }
    }

    /**
     * Runs on the executor and loops over the shared listener: it receives into its own reusable
     * buffer, has its logic build packets, routes them and records timing and counts in its own
     * metrics.
     */
    public static final class SocketInputWorker<M extends Message> implements InputWorker
    {
        private static final Logger SIW_LOGGER = LoggerFactory.getLogger(SocketInputWorker.class);

        public static final String METRIC_SERVICE_MESSAGES_RECEIVED = "METRIC_SERVICE_MESSAGES_RECEIVED";

        private final String name;
        private final SocketPublicationLogic<M> logic;
        private final SocketListener listener;
        private final SocketListener.SocketListenerData data;
        private final OutputManager<M> output;
        private final StatsManager localWorkerStats;

        /**
         * Volatile because the manager polls it from other threads in stopWorkers and
         * removeWorker.
         */
        private volatile boolean running = false;
        /**
         * Ensures the first-message timestamp is set only once, even after a stats reset brings
         * the handled counter back to zero.
         */
        private boolean firstRun = true;

        public SocketInputWorker(final String inputManagerId, final SocketListener listener,
                final SocketPublicationLogic<M> logic, final OutputManager<M> output)
        {
            Objects.requireNonNull(inputManagerId, "InputManager ID not allowed to be NULL!");
            if (inputManagerId.isEmpty())
            {
                throw new IllegalArgumentException("InputManager ID not allowed to be Empty!");
            }
            // The nanoTime suffix tells apart workers of the same manager; the name also becomes
            // the thread name and the metrics name.
            this.name = inputManagerId + "_SocketInputWorker-" + System.nanoTime();
            this.localWorkerStats = new EmbeddedServiceMetrics(this.name);

            Objects.requireNonNull(listener, "SocketListener Reference not allowed to be NULL!");
            this.listener = listener;
            // One buffer sized by the listener is reused for every receive; each buffer is fully
            // handled before the next receive, so one worker never overwrites data it has not
            // used.
            this.data = new SocketListener.SocketListenerData(this.listener.getBufferSizeInBytes());

            Objects.requireNonNull(logic, "SocketPublicationLogic not allowed to be NULL!");
            this.logic = logic;

            Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
            this.output = output;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName(this.name);
            this.running = true;

            String exceptionMessage = "";
            boolean interrupted = false;
            try
            {
                // cancel(true) from the manager interrupts this thread, which ends the loop at its
                // next check or in a blocking call that responds to interrupts.
                while (!Thread.currentThread().isInterrupted())
                {
                    long takeStartTime = System.nanoTime();

                    // block until data is received from the listener
                    this.listener.receive(this.data);
                    // Counted as received before handling, so a buffer whose processing throws
                    // counts as received but never as handled.
                    this.localWorkerStats.incrementCounter(METRIC_SERVICE_MESSAGES_RECEIVED);

                    this.handleData(this.data, takeStartTime);
                }
            }
            catch (InterruptedException | ClosedChannelException ex)
            {
                // a ClosedChannelException indicates that the listener was stopped
                exceptionMessage = ex.getMessage();
                // Catching the InterruptedException clears the thread's flag, so it is set again
                // in finally for the executor to see; a closed channel is treated the same way
                // because it follows listener.stop().
                interrupted = true;// set interrupt flag in finally
            }
            catch (IOException ioex)
            {
                // reading from the network failed
                exceptionMessage = ioex.getMessage();

                // The task then completes without being cancelled, so retireWorker replaces this
                // worker if the manager is still running.
                SIW_LOGGER.error("Read Message Data from Network failed!", ioex);
            }
            catch (RuntimeException ex)
            {
                // catch the Runtime exception in order to clean-up locks etc.
                exceptionMessage = ex.getMessage();

                // Runtime failures also end the worker, but only after the logic is cleaned up
                // below.
                SIW_LOGGER.error("Processing Message Data failed!", ex);
            }
            finally
            {
                // attempt cleanup so we can gracefully retire
                boolean cleanup = this.logic.cleanup();

                // post some info about how the worker retired
                if (cleanup && (exceptionMessage == null || exceptionMessage.isEmpty()))
                {
                    // Logs one of four outcomes, depending on whether cleanup succeeded and
                    // whether a failure left a message; an exception with a null message is logged
                    // as if there was none.
                    SIW_LOGGER.info("Worker completed and " + this.logic.getClass().getSimpleName()
                            + " cleaned up successfully!");
                }
                else if (cleanup && !exceptionMessage.isEmpty())
                {
                    SIW_LOGGER.warn("Worker completed with Exception: " + exceptionMessage + " but "
                            + this.logic.getClass().getSimpleName() + " cleaned up successfully!");
                }
                else if (!cleanup && (exceptionMessage == null || exceptionMessage.isEmpty()))
                {
                    SIW_LOGGER.warn("Worker completed and" + this.logic.getClass().getSimpleName()
                            + " cleaned up with errors!");
                }
                else
                {
                    SIW_LOGGER.warn("Worker completed with Exception: " + exceptionMessage + " and "
                            + this.logic.getClass().getSimpleName() + " cleaned up with errors!");
                }

                if (interrupted)
                {
                    // set the interrupted flag at the conclusion of the thread execution
                    Thread.currentThread().interrupt();
                }
                // Cleared last, after cleanup and logging, so a manager waiting on isRunning
                // resumes only once the logic is cleaned up.
                this.running = false;
            }
        }

        /**
         * Wait time runs from just before the blocking receive to the start of handling, so it
         * includes the time spent waiting for network data; a receive of 2 ms followed by handling
         * gives about 2,000,000 ns.
         */
        private void handleData(final SocketListener.SocketListenerData data, long takeStartTime) throws InterruptedException
        {
            if (data != null)
            {
                long handleStartTime = System.nanoTime();
                this.localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_WAIT_TIME",
                        (handleStartTime - takeStartTime));

                List<InformationPacket<M>> packets = this.logic.serviceAction(data);

                // Routing happens before the null check, so the OutputManager is handed the packet
                // list even when the logic returns null.
                this.output.route(packets);

                if (packets != null)
                {
                    // set started message cycles if this is our first run
                    long count = this.localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
                    // The handled counter grows by the number of packets and not by the number of
                    // buffers: one buffer that yields 3 packets adds 3.
                    this.localWorkerStats.addCounterValue("METRIC_SERVICE_MESSAGES_HANDLED", packets.size());

                    // The counter value read before the add must be 0 so that the timestamp is
                    // taken on the first message only.
                    if (this.firstRun && count == 0)
                    {
                        this.firstRun = false;
                        this.localWorkerStats.setNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
                    }

                    // Handling time and the last-message timestamp are recorded only when the
                    // logic returned a packet list.
                    this.localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME",
                            (System.nanoTime() - handleStartTime));
                    this.localWorkerStats.setNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
                }
            }
        }

        @Override
        public boolean isRunning()
        {
            return this.running;
        }

        @Override
        public void resetStats()
        {
            this.localWorkerStats.reset();
        }

        @Override
        public long getAverageMessageWaitTime()
        {
            // The cast truncates the fractional nanoseconds of the average.
            return (long) this.localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_WAIT_TIME");
        }

        @Override
        public long getAverageMessageHandlingTime()
        {
            return (long) this.localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
        }

        public long getNumberOfMessagesReceived()
        {
            return this.localWorkerStats.getCounterValue(METRIC_SERVICE_MESSAGES_RECEIVED);
        }

        @Override
        public long getNumberOfMessagesHandled()
        {
            return this.localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
        }

        public long getNumberOfMessagesReceivedAndReset()
        {
            // The manager's totals use this draining read; the non-resetting getters serve workers
            // that are leaving, so their counts are not lost.
            return this.localWorkerStats.getAndResetCounter(METRIC_SERVICE_MESSAGES_RECEIVED);
        }

        @Override
        public long getNumberOfMessagesHandledAndReset()
        {
            return this.localWorkerStats.getAndResetCounter("METRIC_SERVICE_MESSAGES_HANDLED");
        }

        @Override
        public void resetAverageMessageWaitTime()
        {
            this.localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_WAIT_TIME");
        }

        @Override
        public void resetAverageMessageHandlingTime()
        {
            this.localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
        }

        @Override
        public long getFirstMessageHandledTime()
        {
            return this.localWorkerStats.getNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
        }

        @Override
        public long getLastMessageHandledTime()
        {
            return this.localWorkerStats.getNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
        }
    }
}
