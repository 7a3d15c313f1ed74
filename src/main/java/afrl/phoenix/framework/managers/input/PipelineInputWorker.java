package afrl.phoenix.framework.managers.input;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of a {@link InputWorker} instance that works to perform a Service Action
 * using a {@link OneToOnePacketLogic} and provide that output of the Service Action to a generic {@link OutputManager}.
 * This input worker takes {@link InformationPacket}s from an {@link InputChannel}, processes them with the
 * logic and acknowledges them on the channel once routed.
 *
 * @param <I>  message type consumed by the {@link OneToOnePacketLogic}
 * @param <O>  message type produced by the {@link OneToOnePacketLogic}
 */
public final class PipelineInputWorker<I extends Message, O extends Message> implements InputWorker {
    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineInputWorker.class);

    private final String name;
    private final InputChannel<InformationPacket<I>> channel;
    private final OneToOnePacketLogic<I, O> logic;
    private final OutputManager<O> output;
    private final StatsManager localWorkerStats;
    private volatile boolean running = false;

    // ONLY let this happen once in the worker's lifetime
    private boolean firstRun = true;

    /**
     * Constructs an {@link PipelineInputWorker} with the given input channel,
     * {@link OneToOnePacketLogic}, and output manager.
     *
     * @param inputManagerId the UID of the input manager thread that owns this worker
     * @param channel    input channel
     * @param logic      logic to be run on input messages
     * @param output     output queue to output to
     */
    public PipelineInputWorker(String inputManagerId, InputChannel<InformationPacket<I>> channel,
                               OneToOnePacketLogic<I, O> logic, OutputManager<O> output) {
        Objects.requireNonNull(inputManagerId, "InputManager Id not allowed to be NULL!");
        if(inputManagerId.isEmpty()) {
            throw new IllegalArgumentException("InputManager Id not allowed to be Empty!");
        }
        // The nanoTime suffix keeps apart the names of workers that belong to the same manager.
        this.name = inputManagerId + "_PipelineInputWorker-" + String.valueOf(System.nanoTime());

        // The stats are held per worker. The owning manager sums them through the getters below.
        this.localWorkerStats = new EmbeddedServiceMetrics(this.name);

        Objects.requireNonNull(channel, "InputChannel Reference not allowed to be NULL!");
        this.channel = channel;

        Objects.requireNonNull(logic, "OneToOnePacketLogic not allowed to be NULL!");
        this.logic = logic;

        Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
        this.output = output;
    }

    /**
     * Takes packets from the {@link InputChannel} and processes them with the {@link OneToOnePacketLogic}
     * while the current thread has not been interrupted. If the thread is interrupted while waiting, {@code run}
     * will set the thread's interrupt flag again and then returns (see PMD checks for Swallowing Interrupted
     * Exceptions).
     */
    @Override
    public void run() {
        Thread.currentThread().setName(name);
        // Set only once run() has started. A submitted worker reports false until its thread picks
        // it up.
        this.running = true;

        InformationPacket<I> packet = null;
        String exceptionMessage = "";

        boolean interrupted = false;

        try {
            // Exits when the flag is seen set, or when take() is interrupted. A RuntimeException
            // also ends the worker without a retry.
            while (!Thread.currentThread().isInterrupted()) {
                long takeStartTime = System.nanoTime();
                packet = this.channel.take();
                handlePacket(packet, takeStartTime);
            }
        } catch(InterruptedException e) {
            // getMessage() may return null, which is why the checks below test for null as well as
            // empty. An empty string means no exception.
            exceptionMessage = e.getMessage();
            interrupted = true;
        } catch(RuntimeException e) {
            exceptionMessage = e.toString();
            if(packet != null) {
                // The packet variable holds the last packet taken, so this ID may belong to a
                // packet that was already handled.
                LOGGER.error("Processing Packet: " + packet.getInformation().getID() + " failed!", e);
            } else {
                LOGGER.error("Processing Packet failed!", e);
            }
        } finally {
            // Runs on every exit path, so each worker cleans up its logic, even after a failure.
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
            // Cleared last, after cleanup, so waiting managers continue only once cleanup is done.
            // The field is volatile so threads polling it see the change.
            this.running = false;
        }
    }

    /**
     * This method will handle the processing of packets once they are taken from the InputChannel.
     * Null packets are ignored. If routing is interrupted, it is retried once and the interrupt flag is restored.
     * @param packet the InformationPacket to be processed from the InputChannel.
     * @param takeStartTime the time the InformationPacket was taken from the InputChannel (before).
     * @throws InterruptedException If interrupted again when retrying to route to the OutputManager.
     */
    private void handlePacket(InformationPacket<I> packet, long takeStartTime) throws InterruptedException {
        if(packet != null) {
            long handleStartTime = System.nanoTime();
            // This is the time spent blocked in take(), in nanoseconds. Example: a take started at
            // 1000 and handling started at 4000 records 3000.
            localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_WAIT_TIME",
                    (handleStartTime - takeStartTime));

            boolean interrupted = false;
            // The packet is processed once, before routing. A retry sends the same result again
            // and does not call serviceAction a second time.
            InformationPacket<O> processedPacket = logic.serviceAction(packet);
            try {
                output.route(processedPacket);
            } catch (InterruptedException e) {
                interrupted = true;
                // The first InterruptedException cleared the flag, so this retry can block again.
                // A second interrupt propagates, and the packet is then not acknowledged.
                output.route(processedPacket);
            }

            // A packet is acknowledged only after its result has been routed, and it is identified
            // by its information's UUID.
            this.channel.acknowledge(packet.getInformation().getUUID());

            // Read before the increment, so a count of 0 means this is the first packet since the
            // last reset.
            long count = this.localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
            this.localWorkerStats.incrementCounter("METRIC_SERVICE_MESSAGES_HANDLED");

            // getAndResetCounter sets the count back to 0. firstRun makes sure the first-packet
            // timestamp is still set only once.
            if(firstRun && count == 0) {
                this.firstRun = false;
                this.localWorkerStats.setNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
            }

            this.localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME",
                    (System.nanoTime() - handleStartTime));

            this.localWorkerStats.setNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");

            // The flag is set again only after the acknowledgement and the stats. The run loop
            // then stops before taking another packet.
            if(interrupted) {
                Thread.currentThread().interrupt();
            }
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
        return (long)this.localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_WAIT_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public long getAverageMessageHandlingTime() {
        return (long)this.localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
    }

    /**{@inheritDoc} */
    @Override
    public long getNumberOfMessagesHandled() {
        return this.localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
    }

    /**{@inheritDoc} */
    @Override
    public long getNumberOfMessagesHandledAndReset() {
        return this.localWorkerStats.getAndResetCounter("METRIC_SERVICE_MESSAGES_HANDLED");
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
