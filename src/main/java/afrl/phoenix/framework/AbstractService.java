package afrl.phoenix.framework;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.components.InputChannelController;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.framework.managers.input.InputManager;
import afrl.phoenix.framework.managers.input.InputManagerBuilder;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.statistics.AveragingStrategy;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.messages.Message;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An abstract service should define an object encapsulating a Phoenix
 * messaging-based service. In particular, an AbstractService contains an
 * {@link InputManager} to receive messages to a {@link ServiceLogic}
 * for further processing and an {@link OutputManager} to route messages to
 * their next destination.
 *
 * To reduce boiler-plate and to help reduce the risks of improperly managing the
 * service's {@link Service} lifecycle, the {@link Service} interface methods
 * are defined in the abstract class.
 *
 * @param <I> Specific type of {@link Data} which is used as input to the
 * service via the service's Input.
 * @param <O> Specific type of {@link Message} which is produced by the
 * service's Logic and routed through the service's Output.
 */
public abstract class AbstractService<I extends Data, O extends Message>
        implements ManagedService, InputChannelController, OutputController
{

    /**
     * Holds the trimmed form of the constructor id; it is never null or blank.
     */
    private final String serviceId;
    protected final InputManager inManager;
    protected final OutputManager<O> outManager;
    protected final StatsManager stats;
    protected final ServiceLogic<I, O> logic;

    /**
     * Set to true once a start command has been issued and remains true until a
     * stop command is issued.
     */
    protected volatile boolean available = false;

    /**
     * Stores a one-time report of the various policies being enforced for each
     * component in the manager. Any changes to these polices must be done by
     * modifying the operating configurations.
     */
    private final String servicePolicyReport;

    /**
     * Schedules and runs the sampling tasks on a single thread.
     */
    private final ScheduledExecutorService statTimer = Executors.newScheduledThreadPool(1);

    /**
     * The stat sampling task scheduled by the last start.
     */
    private ScheduledFuture<?> statTask;

    /**
     * Units used by the stat period.
     */
    private static final TimeUnit STAT_PERIOD_UNIT = TimeUnit.SECONDS;

    /**
     * The delay between calculation samples in {@link #STAT_PERIOD_UNIT} units.
     */
    private static final int STAT_PERIOD = 1;

    /**
     * Used to sample stats from the {@link InputManager}
     */
    private final AveragingStrategy statSampler;

    /**
     * Constructs a new {@link AbstractService} with the provided
     * {@link Service#getID() }, {@link InputManagerBuilder}, {@link ServiceLogic},
     * {@link OutputManager}, and {@link StatsManager}.
     *
     * @param id a unique identifier for this {@link AbstractService}.
     * @param inputBuilder builder for constructing the message acquisition from
     * subscriptions and data processing components that will be used manage the
     * input of messages to the {@link AbstractService}.
     * @param serviceLogic defines and manages the user defined processing that takes place to convert an
     * inputed message into zero to many output messages of type O.
     * @param outputManager manages the output of messages from the
     * {@link AbstractService} out to the next destination.
     * @param statsManager a metric manager used to keep track and share various arbitrary
     * metrics generated during the running of service. If NULL, a default
     * metrics manager will be constructed internally that will store none-permanent data.
     * @param avgBuilder the constructor for the service specific strategy used
     * to calculation the service averaged metrics.
     */
    public AbstractService(String id,
            InputManagerBuilder<I, O> inputBuilder,
            ServiceLogic<I, O> serviceLogic,
            OutputManager<O> outputManager,
            StatsManager statsManager,
            AveragingStrategy.Builder avgBuilder)
    {
        // The id is checked first because the default stats name and later error messages are
        // built from it.
        Objects.requireNonNull(id, "AbstractService UID not allowed to be NULL!");
        String tempServiceName = id.trim();
        if (tempServiceName.isEmpty())
        {
            throw new IllegalArgumentException("AbstractService UID not allowed to be blank!");
        }

        // Only the trimmed id is stored, so "  svc " becomes "svc".
        this.serviceId = tempServiceName;

        // A null statsManager is replaced by an EmbeddedServiceMetrics named id plus "_metrics",
        // e.g. "svc_metrics".
        if (statsManager == null)
        {
            this.stats = new EmbeddedServiceMetrics(this.serviceId + "_metrics");
        }
        else
        {
            this.stats = statsManager;
        }

        Objects.requireNonNull(serviceLogic, id + " ServiceLogic not allowed to be NULL!");
        this.logic = serviceLogic;
        // The logic receives the service name before the input manager is built around it.
        this.logic.setServiceName(this.serviceId);

        Objects.requireNonNull(outputManager, id + " OutputManager not allowed to be NULL!");
        this.outManager = outputManager;

        Objects.requireNonNull(inputBuilder, id + " InputManagerBuilder not allowed to be NULL!");
        // Built after the output manager and logic are set, because the builder wires both into
        // the input manager.
        this.inManager = inputBuilder
                .setOutputManager(this.outManager)
                .setServiceLogic(this.logic)
                .build();

        Objects.requireNonNull(avgBuilder, id + " AveragingStrategy not allowed to be NULL!");
        // Must follow the input manager, whose statistics the sampler is given.
        this.statSampler = avgBuilder
                .setInputManagerStats(this.inManager)
                .build();

        // Computed once here, so later policy changes inside the components do not show up in
        // getServicePolicyReport.
        this.servicePolicyReport = this.inManager.getMangerPolicy() + "\n\n"
                + this.outManager.getMangerPolicy() + "\n\n"
                + this.stats.getMangerPolicy();
    }

    @Override
    public final String getID()
    {
        return this.serviceId;
    }

    public final StatsManager getStatsManager()
    {
        return this.stats;
    }

    /**
     * Set to true if the service is in an Available state, which means that Data
     * received by the service will be processed.
     *
     * @return true if the service has been started.
     */
    @Override
    public final boolean isAvailable()
    {
        return this.available;
    }

    /**
     * A single string that contains a human-readable message reporting the
     * policies used by the service's components.
     *
     * @return report about different policies currently in-use.
     */
    @Override
    public final String getServicePolicyReport()
    {
        return this.servicePolicyReport;
    }

    /**
     * Starts the service if it is not already available, which includes
     * starting the workers of the {@link AbstractService#inManager} and
     * scheduling the stat sampling task.
     *
     * @throws LifecycleException
     */
    @Override
    public synchronized final void start() throws LifecycleException
    {
        // Calling start while already available does nothing. Synchronization keeps start, stop
        // and shutdown from interleaving.
        if (!this.available)
        {
            // Workers start first. The sampler then runs immediately and every second after that.
            // available becomes true only after scheduling succeeds, so statTask is non-null
            // whenever available is true.
            this.inManager.startWorkers();
            try // Used to annotate failed startup
            {
                /**
                 * After starting, initialize the various stat collecting timer
                 * tasks.
                 */
                this.statTask = this.statTimer.scheduleAtFixedRate(
                        this.statSampler,
                        0,
                        STAT_PERIOD,
                        STAT_PERIOD_UNIT);

                /**
                 * After starting, set the started flag to true. The manager is
                 * now available.
                 */
                this.available = true;
            }
            catch (RejectedExecutionException | IllegalArgumentException e)
            {
                // The timer rejects new tasks once it has been shut down, so calling start after
                // shutdown ends here.
                throw new LifecycleException(this.serviceId + " Statistics could not be started!", e);
            }
        }
    }

    @Override
    public synchronized final void stop() throws LifecycleException
    {
        // Calling stop while unavailable does nothing.
        if (this.available)
        {
            this.inManager.stopWorkers();
            // cancel(false) lets a sample already in progress finish. The timer itself stays
            // alive, so a later start can schedule a new task.
            this.statTask.cancel(false);
            this.available = false;
        }
    }

    /**
     * When the service is shutdown, release all associated resources.
     *
     * @throws LifecycleException if the service is still available, or the
     * stat collecting task could not be shut down cleanly.
     */
    @Override
    public synchronized final void shutdown() throws LifecycleException
    {
        // Shutdown requires a prior stop; only the availability flag is checked.
        if (this.available)
        {
            /**
             * Stopping the service should have already happen, but that call
             * is simply ignored if the service is already stopped. But if the
             * service is still running, we haven't proceeded with shutdown the
             * underlying pieces.
             */

            throw new LifecycleException("Service " + this.serviceId + " cannot be shutdown if it is still Available!");
        }

        /**
         * Closing Input and Output
         */
        this.inManager.shutdown();
        // Components close in this order: input, output, stats, then the stat timer.
        this.outManager.shutdown();
        this.stats.shutdown();

        /**
         * Closing statistics tasks.
         */
        try
        {
            this.statTimer.shutdown();
            // Waits at most one second for a running sample. shutdownNow then runs whether or not
            // that wait finished in time.
            this.statTimer.awaitTermination(1, TimeUnit.SECONDS);
            this.statTimer.shutdownNow();
        }
        catch (InterruptedException | SecurityException e)
        {
            // An interrupt during the wait lands here, after shutdown was requested but before
            // shutdownNow runs.
            throw new LifecycleException("Statistics could not be shutdown cleanly!", e);
        }
    }

    @Override
    public final String getInputChannelId()
    {
        // Falls back to "N/A" when the input manager does not expose channel controls.
        if (this.inManager instanceof InputChannelController)
        {
            return ((InputChannelController) this.inManager).getInputChannelId();
        }
        return "N/A";
    }

    @Override
    public final String getInputChannelStats()
    {
        String inputChannelStats = "N/A";
        if (this.inManager instanceof InputChannelController)
        {
            inputChannelStats = ((InputChannelController) this.inManager).getInputChannelStats();
        }
        return inputChannelStats;
    }

    @Override
    public final Set<String> listOutputChannels()
    {
        return this.outManager.listOutputChannels();
    }

    @Override
    public final String getOutputChannelStatusReport()
    {
        return this.outManager.getOutputChannelStatusReport();
    }

    @Override
    public final int getMaximumNumberOfWorkers()
    {
        return this.inManager.getMaximumNumberOfWorkers();
    }

    @Override
    public final int getNumberOfWorkers()
    {
        return this.inManager.getNumberOfWorkers();
    }

    @Override
    public final boolean addWorker()
    {
        return this.inManager.addWorker();
    }

    @Override
    public final boolean removeWorker()
    {
        return this.inManager.removeWorker();
    }

    @Override
    public final long getAverageMessageWaitTime()
    {
        // Casting to long truncates any fractional average toward zero, so 2.9 becomes 2. The
        // other sampled averages below do the same.
        return (long) this.statSampler.getAverageMessageWaitTime();
    }

    @Override
    public final long getAverageMessageHandlingTime()
    {
        return (long) this.statSampler.getAverageMessageHandlingTime();
    }

    @Override
    public final long getNumberOfMessagesHandled()
    {
        return this.inManager.getNumberOfMessagesHandled();
    }

    @Override
    public final long getAverageServiceMessagesPerSecond()
    {
        return (long) this.statSampler.getServiceMessagesPerSecond();
    }

    @Override
    public final long getMaximumServiceMessagesPerSecond()
    {
        return (long) this.statSampler.getMaximumServiceMessagesPerSecond();
    }

    @Override
    public final long getAverageInputChanelSize()
    {
        // TODO: Implement me?
        return 0;
    }

    @Override
    public final void setEnableLatencyCalculation(boolean enable)
    {
        this.outManager.setEnableLatencyCalculation(enable);
    }

    @Override
    public final boolean isEnableLatencyCalculation()
    {
        return this.outManager.isEnableLatencyCalculation();
    }

    @Override
    public final long getAveragePacketLatencyInNanoseconds()
    {
        return this.outManager.getAveragePacketLatencyInNanoseconds();
    }

    @Override
    public final long getMaximumPacketLatencyInNanoseconds()
    {
        return this.outManager.getMaximumPacketLatencyInNanoseconds();
    }

    @Override
    public final void resetStats()
    {
        this.stats.reset();
        this.inManager.resetStats();
        this.outManager.resetStats();
        this.statSampler.reset();
    }
}
