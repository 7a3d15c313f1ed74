package afrl.phoenix.framework.managers.input;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.framework.logic.PipelinePacketsLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the default {@link InputWorker} for Pipeline services.
 *
 * <p>This worker attempts to retrieve a batch of {@link InformationPacket}s and handle them via the provided {@link
 * PipelinePacketsLogic} instance. It uses the Techniques <em>Pools Of Workers</em> and <em>Task Interruption</em> to
 * provide efficient control over resource usage.
 *
 * <p>This worker waits for {@link InformationPacket}s for a given time period, and once the batch fills up, sends the
 * entire batch to the service logic.
 *
 * <p>This worker will run infinitely unless it is not properly configured or an internal problem occurs.
 *
 * <p>This is the thread implementation that runs inside the {@code ExecutorService} that the {@code InputManager} uses.
 *
 * <p>Instances of this class are both <em>area-bounded</em> and <em>self-bounded</em> since they contain a {@link
 * PipelinePacketsLogic} and {@link StatsManager}.
 *
 * <p><strong>Note:</strong> by having a finite batch size trigger and a finite batch time trigger, this worker never
 * goes more than a finite amount of time waiting at the input for the next message.
 *
 * @param <I> {@link Message} type accepted by this service.
 * @param <O> {@link Message} type produced by this service.
 *
 * @see PipelinePacketsLogic
 * @see StatsManager
 */
public final class BatchingInputWorker<I extends Message, O extends Message> implements InputWorker {

    /** The {@code Logger} associated with this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingInputWorker.class);

    /** The unique {@code Name} associated with this particular worker thread. */
    private final String name;

    /** The link from this {@code InputWorker} to its {@link InputManager}'s input. */
    private final InputChannel<InformationPacket<I>> channel;

    /**
     * The current {@code PipelinePacketsLogic} instance being used to perform the service related task associated with
     * this worker instance.
     */
    private final PipelinePacketsLogic<I, O> logic;

    /** The current {@code OutputManager} being used by this worker's {@code InputManager} instance. */
    private final OutputManager<O> output;

    /**
     * The local reference for {@code StatsManager} used to keep track of various statistics associated with this
     * worker's current work using the current {@code PipelinePacketsLogic}.
     */
    private final StatsManager localWorkerStats;

    /** The goal size for the batch of input consumed before invoking the service logic's action. */
    private final long batchSizeTriggerInBytes;

    /** The goal amount of time to wait before trying to process the batch of input. */
    private final long batchTimeTriggerInMillis;

    /** The maximum suggested size of a batch of input before attempting to process it. */
    public static final int MAX_BATCH_SIZE_IN_BYTES = 1073741824; //1 Gibibyte = 2^30 bytes

    /** The maximum suggested amount of time to wait in milliseconds before attempting to process the current batch of input. */
    public static final long MAX_BATCH_TIME_IN_MILLIS = 600000000L; //about one week

    /** The minimum suggested amount of time to wait before attempting to process the current batch of input. */
    public static final long MIN_BATCH_TIME_IN_MILLIS = 1000L; //1 second

    /** The current running state for this worker instance. */
    private volatile boolean running = false;

    /** The (poorly named) flag for detecting the very first task run by the worker. */
    private boolean firstRun = true;

    /**
     * A {@code BatchingInputWorker} is used by an {@link InputManager} to execute {@link PipelinePacketsLogic} and
     * provide basic controls and metrics.
     *
     * @param inputManagerId the {@code InputManager} ID using this worker.
     * @param channel the {@code InputManager}'s {@code InputChannel} for reference in order to consume
     *                {@link InformationPacket}s
     * @param logic the initial {@code PipelinePacketsLogic} instance for this new worker to use in order to process
     *              {@code InformationPacket}s
     * @param output the {@code InputManager}'s {@code OutputManager} for reference when processed input
     *               in an output in enqueued.
     * @param batchSizeTriggerInBytes the goal size for the batch of input consumed before invoking the service
     *                                logic's action.
     * @param batchTimeTriggerInMillis the goal amount of time to wait before trying to process the batch of input.
     *
     * @throws NullPointerException if the parameters are NULL.
     * @throws IllegalArgumentException if the {@code Batch Size Trigger} is less than {@code 1} or exceeds
     *                                   {@link #MAX_BATCH_SIZE_IN_BYTES}; or if the {@code Batch Time Trigger}
     *                                   is less than {@link #MIN_BATCH_TIME_IN_MILLIS} or exceeds {@link
     *                                   #MAX_BATCH_TIME_IN_MILLIS}; if the input manager ID is empty.
     */
    public BatchingInputWorker(
        final String inputManagerId,
        final InputChannel<InformationPacket<I>> channel,
        final PipelinePacketsLogic<I, O> logic,
        final OutputManager<O> output,
        final int batchSizeTriggerInBytes,
        final long batchTimeTriggerInMillis
    ) {
        Objects.requireNonNull(inputManagerId, "InputManager Id not allowed to be NULL!");
        if (inputManagerId.isEmpty()) {
            throw new IllegalArgumentException("InputManager Id not allowed to be Empty!");
        }
        // The nanoTime suffix distinguishes workers created for the same manager. The stats
        // instance and the thread name both use this string.
        this.name = inputManagerId + "_PipelineInputWorker-" + String.valueOf(System.nanoTime());
        this.localWorkerStats = new EmbeddedServiceMetrics(this.name);

        Objects.requireNonNull(channel, "InputChannel Reference not allowed to be NULL!");
        this.channel = channel;

        Objects.requireNonNull(logic, "OneToOnePacketLogic not allowed to be NULL!");
        this.logic = logic;

        Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
        this.output = output;

        // The parameter is an int, so the 2^30 upper bound always fits. The field is a long
        // because it is compared against the running byte total.
        if (batchSizeTriggerInBytes < 1 || batchSizeTriggerInBytes > MAX_BATCH_SIZE_IN_BYTES) {
            throw new IllegalArgumentException("Batch size is not allowed to be less than 1 byte or exceed"
                + MAX_BATCH_SIZE_IN_BYTES + " bytes!");
        }
        this.batchSizeTriggerInBytes = batchSizeTriggerInBytes;

        // The accepted range is 1,000 to 600,000,000 ms inclusive. Because of this bound, the
        // inner wait loop ends within a finite time even when no packets arrive.
        if (batchTimeTriggerInMillis < MIN_BATCH_TIME_IN_MILLIS || batchTimeTriggerInMillis > MAX_BATCH_TIME_IN_MILLIS) {
            throw new IllegalArgumentException("Batch wait time is not allowed to be less than "
                + MIN_BATCH_TIME_IN_MILLIS + " milliseconds, or exceed " + MAX_BATCH_TIME_IN_MILLIS
                + " milliseconds!");
        }
        this.batchTimeTriggerInMillis = batchTimeTriggerInMillis;
    }

    /**
     * Runs until the thread is interrupted or a RuntimeException escapes. Each outer pass fills
     * one batch, hands it to the logic, routes the result and then starts a fresh batch. The
     * finally block always calls logic.cleanup(), logs the outcome and clears the running flag.
     */
    @Override
    public void run() {

        //rename the thread to the worker name to enable debugging
        Thread.currentThread().setName(this.name);

        //worker start controls and metrics
        this.running = true;

        //the time at which the worker had finished waiting for more information via taking from that queue
        long lastBatchProcessed = System.currentTimeMillis();

        //how much information is in the batch of information
        long batchSize = 0L;

        //the batch of information to send to the conversion logic
        List<InformationPacket<I>> batch = new LinkedList<>();

        //flag used to store exceptions that might occur during execution and cause the worker thread to fail
        //note: storing means if a worker fails, it would at least be possible to know how
        String exceptionMessage = "";

        //flag used to prevent swallowing the interrupted status of this thread when preparing for shutdown
        boolean interrupted = false;

        //enqueue next produced information as long as this thread is not interrupted
        try {
            // The inner loop never checks the interrupt flag itself. An interrupt is seen here
            // after a batch, or as an InterruptedException from the sleep when the channel is
            // empty.
            while (!Thread.currentThread().isInterrupted()) {

                //a set of msg ids handled each iteration, to be acknowledged immediately before starting the next
                final Set<UUID> processedIds = new HashSet<>();

                //attempt to handle any time or batch size controls here so there is minimal overhead
                while(System.currentTimeMillis() - lastBatchProcessed < this.batchTimeTriggerInMillis &&
                    batchSize < this.batchSizeTriggerInBytes) {

                    //worker will attempt to poll() a step of data and record the time it spent waiting
                    final long takeStartTime = System.nanoTime();

                    //attempt to retrieve a step of information from the queue
                    final InformationPacket<I> nextInfo = this.channel.poll();

                    //if no msg immediately available
                    if(nextInfo == null) {
                        //sleep for 1 millisecond so that (hopefully) the queue can accumulate messages
                        //this should enable the batching to actually work as intended
                        final long MIN_SLEEP_WAIT_TIME_IN_MILLIS = 1L;
                        // An interrupt during this sleep leaves the outer loop at once. Packets
                        // already in the current batch are neither passed to the logic nor
                        // acknowledged. The size trigger is checked before adding, so a batch can
                        // overshoot by one packet: with a 1,000 byte trigger and 600 byte packets,
                        // the second packet brings the total to 1,200 and ends the wait.
                        Thread.sleep(MIN_SLEEP_WAIT_TIME_IN_MILLIS);
                    } else if (batch.add(nextInfo)) {
                        //if the worker succesfully added the msg to the current batch
                        batchSize += nextInfo.estimateMemoryFootprintInBytes();
                        //add msg id to completed set
                        processedIds.add(nextInfo.getInformation().getUUID());
                        // takeStartTime is reset on every pass, so this records only the duration
                        // of the single poll() that returned a packet. Empty polls and sleeps are
                        // not counted.
                        this.localWorkerStats.addMetricValue(
                            "METRIC_SERVICE_MESSAGE_WAIT_TIME", System.nanoTime() - takeStartTime);
                    } //else batch unchanged, but still loop to keep waiting
                }

                //check if the batch has a nonzero size worth processing
                if(batch.size() > 0) {
                    //worker will process the batch and record the time it spends in the serviceAction() method
                    final long handleStartTime = System.nanoTime();

                    //the now processed output information based on the input
                    final List<InformationPacket<O>> processedPackets = this.logic.serviceAction(batch);

                    //output whatever was returned, even if it is NULL
                    this.output.route(processedPackets);

                    //acknowledge the message's completion only once it has safely been delivered to the output manager
                    if(processedPackets != null) {
                        // processedIds holds exactly the UUIDs of this batch, because both are
                        // rebuilt or cleared on every outer pass. Duplicate UUIDs collapse into
                        // one entry. A null result is still routed, but its ids stay
                        // unacknowledged.
                        this.channel.acknowledge(processedIds);
                    }

                    //how many total messages have been handled, or is it the first message?
                    final long count = this.localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");

                    //If worker is currently on first message, record the start time of the worker (poorly named)
                    if(this.firstRun && count == 0) {
                        //then on the next loop iteration the flag will not be set
                        this.firstRun = false;
                        // The flag keeps this from firing again after a stats reset brings the
                        // counter back to zero. The timestamp is taken after serviceAction, so it
                        // marks the end of the first batch. Handling time is then averaged per
                        // message: a batch of 4 taking 8,000,000 ns records 2,000,000.
                        this.localWorkerStats.setNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
                    }

                    //the worker will keep track of how many messages it has successfully handled
                    this.localWorkerStats.addCounterValue("METRIC_SERVICE_MESSAGES_HANDLED", batch.size());
                    //and of how much time is spent on handling each message on average
                    this.localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME",
                            (double) (System.nanoTime() - handleStartTime) / batch.size());
                    //record the system time of when this message was handled as the latest handled message
                    this.localWorkerStats.setNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
                }

                //reset the batch to prep for next loop iteration
                batch.clear();
                // The reset also runs when nothing arrived, so an idle worker cycles once per
                // batch time trigger.
                batchSize = 0L;
                // Restarting the clock after processing keeps serviceAction time out of the next
                // batch's wait window.
                lastBatchProcessed = System.currentTimeMillis();
            }
        } catch(InterruptedException e) {
            //interruption ends the worker; the status is restored below
            interrupted = true;
            // getMessage() may return null. The log branches below treat null like empty, so an
            // interrupt without a message is logged as a normal completion.
            exceptionMessage = e.getMessage();
        } catch (RuntimeException e) {
            //if we get to this point, things are very wrong indeed
            exceptionMessage = e.toString();
            // Failures from poll, serviceAction, route or acknowledge all end the worker. The
            // batch in progress is dropped without acknowledgment.
            LOGGER.error("Processing Batch failed!", e);
        } finally {
            //attempt to clean up/shutdown all the logic associated with this worker
            final boolean cleanup = this.logic.cleanup();
            //log the outcome of the worker thread
            if (cleanup && (exceptionMessage == null || exceptionMessage.isEmpty())) {
                LOGGER.info("Worker completed and " + this.logic.getClass().getSimpleName() +
                    " cleaned up successfully!");
            } else if (cleanup && !exceptionMessage.isEmpty()) {
                LOGGER.warn("Worker completed with Exception: " + exceptionMessage + " but " +
                        this.logic.getClass().getSimpleName() + " cleaned up successfully!");
            } else if (!cleanup && (exceptionMessage == null || exceptionMessage.isEmpty())) {
                LOGGER.warn("Worker completed and" + this.logic.getClass().getSimpleName() +
                    " cleaned up with errors!");
            } else {
                LOGGER.warn("Worker completed with Exception: " + exceptionMessage + " and "
                        + this.logic.getClass().getSimpleName() + " cleaned up with errors!");
            }

            //prevent interruption from ever being swallowed
            if(interrupted) {
                // Thread.sleep clears the flag when it throws. Setting it again lets the executor
                // and any later code on this thread see the interruption.
                Thread.currentThread().interrupt();
            }

            // This is cleared last, so isRunning() stays true until cleanup has finished.
            this.running = false;
        }
    }

    @Override
    public boolean isRunning() {
        // The field is volatile, so callers on other threads see the value most recently written
        // by the worker thread.
        return this.running;
    }

    @Override
    public void resetStats() {
        this.localWorkerStats.reset();
    }

    @Override
    public long getAverageMessageWaitTime() {
        // The average is truncated to whole nanoseconds.
        return (long) this.localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_WAIT_TIME");
    }

    @Override
    public long getAverageMessageHandlingTime() {
        return (long) this.localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
    }

    @Override
    public long getNumberOfMessagesHandled() {
        return this.localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
    }

    @Override
    public long getNumberOfMessagesHandledAndReset() {
        return this.localWorkerStats.getAndResetCounter("METRIC_SERVICE_MESSAGES_HANDLED");
    }

    @Override
    public void resetAverageMessageWaitTime() {
        this.localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_WAIT_TIME");
    }

    @Override
    public void resetAverageMessageHandlingTime() {
        this.localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
    }

    @Override
    public long getFirstMessageHandledTime() {
        return this.localWorkerStats.getNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
    }

    @Override
    public long getLastMessageHandledTime() {
        return this.localWorkerStats.getNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
    }
}
