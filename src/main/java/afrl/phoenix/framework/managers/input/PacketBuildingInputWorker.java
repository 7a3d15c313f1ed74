package afrl.phoenix.framework.managers.input;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.logic.PacketBuildingLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.messages.Message;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of a {@link InputWorker} instance that works to perform a Service Action
 * using a {@link PacketBuildingLogic} and provide that output of the Service Action to a generic {@link OutputManager}.
 * This input worker works to bridge between non-Phoenix data and the Information Packet data based model.
 *
 * @param <I>  message type consumed by the {@link PacketBuildingLogic}
 * @param <O>  message type produced by the {@link PacketBuildingLogic}
 */
public final class PacketBuildingInputWorker<I extends Data, O extends Message> implements InputWorker {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketBuildingInputWorker.class);

    private final String name;
    private final PacketBuildingLogic<I, O> logic;
    private final BlockingQueue<I> inputQueue;
    private final OutputManager<O> output;
    private final StatsManager localWorkerStats;
    private volatile boolean running = false;

    // ONLY let this happen once in the worker's lifetime
    private boolean firstRun = true;

    /**
     * Constructs an {@link PacketBuildingInputWorker} with the given input queue,
     * {@link PacketBuildingLogic}, and output manager.
     *
     * @param inputManagerId the UID of the input manager thread that owns this worker
     * @param inputQueue the input out queue used for input to this worker
     * @param logic      logic to be run on input messages
     * @param output     output queue to output to
     */
    public PacketBuildingInputWorker(String inputManagerId, BlockingQueue<I> inputQueue,
                               PacketBuildingLogic<I, O> logic, OutputManager<O> output) {
        Objects.requireNonNull(inputManagerId, "InputManager Id not allowed to be NULL!");
        if(inputManagerId.isEmpty()) {
            throw new IllegalArgumentException("InputManager Id not allowed to be Empty!");
        }
        // The nanoTime suffix keeps apart the names of workers that belong to the same manager.
        this.name = inputManagerId + "_PipelineInputWorker-" + String.valueOf(System.nanoTime());

        // The stats are held per worker. The manager sums them, and drains the handled counter,
        // through the getters below.
        this.localWorkerStats = new EmbeddedServiceMetrics(this.name);

        Objects.requireNonNull(inputQueue, "Input Queue Reference not allowed to be NULL!");
        this.inputQueue = inputQueue;

        Objects.requireNonNull(logic, "PacketBuildingLogic not allowed to be NULL!");
        this.logic = logic;

        Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
        this.output = output;
    }

    /**
     * Takes Data from the input queue and processes it with the {@link PacketBuildingLogic} while the
     * current thread has not been interrupted. If the thread is interrupted while waiting, {@code run}
     * will set the thread's interrupt flag again and then returns (see PMD checks for Swallowing Interrupted
     * Exceptions).
     */
    @Override
    public void run() {
        // Renames the executor thread that runs this task, so that log lines show which worker
        // wrote them.
        Thread.currentThread().setName(name);
        // Set only once run() has started. A submitted worker reports false until its thread picks
        // it up.
        this.running = true;

        I data = null;
        String exceptionMessage = "";
        boolean interrupted = false;

        try {
            // Exits when the flag is seen set, or when take() is interrupted, for example by
            // cancel(true).
            while (!Thread.currentThread().isInterrupted()) {
                long takeStartTime = System.nanoTime();
                // A RuntimeException from handling ends this worker for good. The loop does not
                // continue past it.
                data = this.inputQueue.take();
                handleData(data, takeStartTime);
            }
        } catch(InterruptedException e) {
            // getMessage() may return null, which is why the checks below test for null as well as
            // empty. An empty string means no exception.
            exceptionMessage = e.getMessage();
            interrupted = true;
        } catch(RuntimeException e) {
            exceptionMessage = e.toString();
            if(data != null) {
                LOGGER.error("Processing Data: " + data.toJSONString() + " failed!", e);
            } else {
                LOGGER.error("Processing Data failed!", e);
            }
        } finally {
            // Runs on every exit path, so each worker cleans up the logic it was given.
            boolean cleanup = logic.cleanup();

            if (cleanup && (exceptionMessage == null || exceptionMessage.isEmpty())) {
                LOGGER.info("Worker completed and " + this.logic.getClass().getSimpleName() + " cleaned up successfully!");
            } else if(cleanup && !exceptionMessage.isEmpty()) {
                LOGGER.warn("Worker completed with Exception: " + exceptionMessage + " but "
                        + this.logic.getClass().getSimpleName() + " cleaned up successfully!");
            } else if(!cleanup && (exceptionMessage == null || exceptionMessage.isEmpty())) {
                LOGGER.warn("Worker completed and" + this.logic.getClass().getSimpleName() + " cleaned up with errors!");
            } else {
                LOGGER.warn("Worker completed with Exception: " + exceptionMessage + " and "
                        + this.logic.getClass().getSimpleName() + " cleaned up with errors!");
            }

            // If the exit came from InterruptedException, the flag stays clear while cleanup()
            // runs and is set again only afterwards.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // Cleared last, after cleanup. Managers polling isRunning() therefore continue only
            // once cleanup is done. The field is volatile so those polling threads see the change.
            this.running = false;
        }
    }

    /**
     * This method will handle the processing of messages once they are pulled from the InputQueue.
     * Null Data is ignored.
     * @param data the Data to be processed from the Input Queue.
     * @param takeStartTime the time the Data was pulled from the Input Queue (before).
     * @throws InterruptedException If interrupted when routing to the OutputManager.
     */
    private void handleData(I data, long takeStartTime) throws InterruptedException {
        if(data != null) {
            long handleStartTime = System.nanoTime();
            // This is the time spent blocked in take(), in nanoseconds. Example: a take started at
            // 1000 and handling started at 4000 records 3000.
            localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_WAIT_TIME",
                    (handleStartTime - takeStartTime));

            // If serviceAction or route throws, none of the counters or timestamps below are
            // updated for this data.
            this.output.route(logic.serviceAction(data));

            // Read before the increment, so a count of 0 means this is the first message since the
            // last reset.
            long count = localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
            localWorkerStats.incrementCounter("METRIC_SERVICE_MESSAGES_HANDLED");

            // getAndResetCounter sets the count back to 0. firstRun makes sure the first-message
            // timestamp is still set only once.
            if(this.firstRun && count == 0) {
                this.firstRun = false;
                localWorkerStats.setNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
            }

            // Handling time includes any blocking inside route().
            localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME",
                    (System.nanoTime() - handleStartTime));

            localWorkerStats.setNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
        }
    }

    /**{@inheritDoc} */
    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**{@inheritDoc} */
    @Override
    public void resetStats() {
        this.localWorkerStats.reset();
    }

    /**{@inheritDoc} */
    @Override
    public long getAverageMessageWaitTime() {
        return (long)localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_WAIT_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public long getAverageMessageHandlingTime() {
        return (long)localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public long getNumberOfMessagesHandled() {
        return localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
    }

    /**{@inheritDoc} */
    @Override
    public long getNumberOfMessagesHandledAndReset() {
        return localWorkerStats.getAndResetCounter("METRIC_SERVICE_MESSAGES_HANDLED");
    }

    /**{@inheritDoc} */
    @Override
    public void resetAverageMessageWaitTime() {
        this.localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_WAIT_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public void resetAverageMessageHandlingTime() {
        this.localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public long getFirstMessageHandledTime() {
        return this.localWorkerStats.getNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public long getLastMessageHandledTime() {
        return this.localWorkerStats.getNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
    }
}
