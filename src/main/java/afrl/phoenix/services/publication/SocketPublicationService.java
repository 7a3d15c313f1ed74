package afrl.phoenix.services.publication;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.managers.input.EmbeddedInputWorkerExecutorService;
import afrl.phoenix.framework.managers.input.InputWorkerExecutorService;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.output.OutputManagerFactory;
import afrl.phoenix.framework.managers.output.RoutingPolicies;
import afrl.phoenix.framework.managers.output.RoutingPolicy;
import afrl.phoenix.framework.managers.statistics.AveragingStrategy;
import afrl.phoenix.framework.managers.statistics.EWMAAveragingStrategy;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A SocketPublicationService is a socket based input of information that will be manually published
 * by a client. Workers of a SocketInputManager handle the data received on the socket.
 * The socket data received by this service can be batched, so the service logic must be able
 * to process this.
 * @param <M> The type of message that will be returned by the service.
 */
public final class SocketPublicationService<M extends Message> implements SocketPublicationServiceMBean {

    /**
     * The actual logic for handling the socket input.
     */
    private final SocketInputManager<M> inputManager;
    /**
     * The Output controller that will listen for published messages.
     */
    private final OutputManager<M> outputManager;
    /**
     * The id for the service.
     */
    private final String serviceId;
    /**
     * The service policy report.
     */
    private final String servicePolicyReport;
    /**
     * The statistic sampler that will periodically calculate messages/second.
     */
    private final AveragingStrategy statSampler;
    /**
     * The timer used to dispatch statsampler task.
     */
    private final ScheduledExecutorService statTimer = Executors.newScheduledThreadPool(1);
    /**
     * The statsampler task scheduled by the last start.
     */
    private ScheduledFuture<?> statTask;
    /**
     * Time unit of sampler.
     */
    private static final TimeUnit STAT_PERIOD_UNIT = TimeUnit.SECONDS;
    /**
     * Length of sampler period.
     */
    private static final int STAT_PERIOD = 1;
    /**
     * The smoothing factor used to compute statsampler's exponential moving average.
     */
    private static final double SMOOTHING_FACTOR = 0.5d;
    /**
     * Flag indicating whether this service is available or not.
     */
    private volatile boolean available = false;

    /**
     * Private constructor used by builder to construct the SocketPublicationService.
     * @param serviceId The id for the service.
     * @param listener The SocketListener used to listen for data for the service.
     * @param socketPublicationLogic The logic to handle the actual socket input.
     * @param outputManager The OutputManager that will listen for published messages.
     * @param config The ServiceConfig that helps configure this service.
     * @param executor The input worker executor service.
     */
    private SocketPublicationService(final String serviceId,
                                     final SocketListener listener,
                                     final SocketPublicationLogic<M> socketPublicationLogic,
                                     final OutputManager<M> outputManager,
                                     final ServiceConfig config,
                                     final InputWorkerExecutorService executor) {

        this.serviceId = serviceId;
        this.outputManager = outputManager;

        // The input manager is handed the same output manager this service shuts down and reports
        // on, so results from its workers are published there.
        inputManager = new SocketInputManager.Builder<M>(this.serviceId, listener, config)
                .setInputWorkerExecutorService(executor)
                .setServiceLogic(socketPublicationLogic)
                .setOutputManager(this.outputManager)
                .build();

        // The sampler reads the input manager's counters, so it must be built after the input
        // manager. The policy report below is assembled once here and does not follow later
        // changes. With a smoothing factor of 0.5, a previous average of 100 and a new one-second
        // sample of 200 give 150.
        statSampler = new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR)
                .setInputManagerStats(inputManager).build();

        //gather up the policies.
        servicePolicyReport = inputManager.getMangerPolicy() + " " +
                this.outputManager.getMangerPolicy();

    }//end Constructor.

    //***********************************************************************************//
    // Built in statistics
    //***********************************************************************************//

    @Override
    public long getAverageMessageWaitTime() {
        return inputManager.getAverageMessageWaitTime();
    }

    @Override
    public long getAverageMessageHandlingTime() {
        return inputManager.getAverageMessageHandlingTime();
    }

    @Override
    public long getNumberOfMessagesReceived() {
        return inputManager.getNumberOfMessagesReceived();
    }

    @Override
    public long getNumberOfMessagesHandled() {
        return inputManager.getNumberOfMessagesHandled();
    }

    @Override
    public long getAverageServiceMessagesPerSecond() {
        // The cast truncates the fractional rate, so 2.9 messages per second reports as 2.
        return (long) statSampler.getServiceMessagesPerSecond();
    }

    @Override
    public long getMaximumServiceMessagesPerSecond() {
        return (long) statSampler.getMaximumServiceMessagesPerSecond();
    }

    @Override
    public long getAverageInputChanelSize() {
        return 0l;
    }

    @Override
    public void resetStats() {
        // Input, output and sampler are reset together so that counts and rates restart from the
        // same moment.
        inputManager.resetStats();
        outputManager.resetStats();
        statSampler.reset();
    }

    //***********************************************************************************//
    // Lifecycle Management
    //***********************************************************************************//

    @Override
    public synchronized boolean isAvailable() {
        return available;
    }

    @Override
    public synchronized void start() throws LifecycleException {
        // Calling start while already available does nothing.
        if (!available) {
            // Workers start before statistics are scheduled. The zero initial delay takes the
            // first sample at once.
            inputManager.startWorkers();
            //now that the workers are started, setup the statistics reporting.
            try {
                // This throws RejectedExecutionException once statTimer has been shut down, so
                // start after shutdown ends in a LifecycleException. A non-positive period would
                // raise IllegalArgumentException.
                statTask = statTimer.scheduleAtFixedRate(this.statSampler, 0l,
                        STAT_PERIOD,
                        STAT_PERIOD_UNIT);

                // The service is marked available only after scheduling succeeds, so stop can rely
                // on statTask being set.
                this.available = true;

            } catch (RejectedExecutionException | IllegalArgumentException e) {
                throw new LifecycleException(serviceId + " Statistics could not be started!",
                        e);
            }
        }
    }

    @Override
    public synchronized void stop() throws LifecycleException {
        // Calling stop while not available does nothing.
        if (available) {
            inputManager.stopWorkers();
            // cancel(false) lets a sample that is already running finish. The timer itself stays
            // alive so a later start can schedule a new task.
            statTask.cancel(false);
            this.available = false;
        }
    }

    @Override
    public synchronized void shutdown() throws LifecycleException {
        //cannot shutdown if still available.
        if (available) {
            // shutdown requires a prior stop.
            throw new LifecycleException(serviceId + " cannot be shutdown if it is still Available!");
        }
        // The input side is closed before the output manager it publishes into.
        inputManager.shutdown();
        outputManager.shutdown();

        try {
            //closing statistics
            statTimer.shutdown();
            // This waits at most one second for a running sample and ignores whether it finished.
            // shutdownNow then interrupts whatever remains.
            statTimer.awaitTermination(1, TimeUnit.SECONDS);
            statTimer.shutdownNow();
        } catch (InterruptedException | SecurityException e) {
            throw new LifecycleException(serviceId + "Statistics could not be shutdown cleanly!",
                    e);
        }
    }

    @Override
    public String getServicePolicyReport() {
        return servicePolicyReport;
    }

    @Override
    public String getID() {
        return serviceId;
    }


    @Override
    public String getServiceAddress() {
        return inputManager.getListenerURI().toString();
    }


    @Override
    public int getMaximumNumberOfWorkers() {
        return inputManager.getMaximumNumberOfWorkers();
    }

    @Override
    public int getNumberOfWorkers() {
        return inputManager.getNumberOfWorkers();
    }

    @Override
    public boolean addWorker() {
        return inputManager.addWorker();
    }

    @Override
    public boolean removeWorker() {
        return inputManager.removeWorker();
    }


    @Override
    public Set<String> listOutputChannels() {
        return outputManager.listOutputChannels();
    }

    @Override
    public String getOutputChannelStatusReport() {
        return outputManager.getOutputChannelStatusReport();
    }

    @Override
    public void setEnableLatencyCalculation(final boolean enable) {
        outputManager.setEnableLatencyCalculation(enable);
    }

    @Override
    public boolean isEnableLatencyCalculation() {
        return outputManager.isEnableLatencyCalculation();
    }

    @Override
    public long getAveragePacketLatencyInNanoseconds() {
        return outputManager.getAveragePacketLatencyInNanoseconds();
    }

    @Override
    public long getMaximumPacketLatencyInNanoseconds() {
        return outputManager.getMaximumPacketLatencyInNanoseconds();
    }

    //************************************************************************************//
    //Static Builder class. This is how other classes will create SocketPublicationService instances.
    //************************************************************************************//

    public static final class Builder<M extends Message> {
        private String serviceId;
        private SocketListener listener;
        private SocketPublicationLogic<M> logic;
        private ServiceConfig config;
        private OutputManager<M> outputManager;
        private InputWorkerExecutorService executor;

        /**
         * Constructor that sets up socket listener.
         *
         * @param serviceId     The ID for the service.
         * @param listeningAddress The address for the SocketListener.
         * @param socketPublicationLogic   The logic to process the socket data.
         * @param outputChannel The output channel
         * @param config The configuration settings for the service.
         * @throws IOException If there is a problem creating the socket listener.
         */
        public Builder(final String serviceId,
                       final URI listeningAddress,
                       final SocketPublicationLogic<M> socketPublicationLogic,
                       final OutputChannel<InformationPacket<M>> outputChannel,
                       final ServiceConfig config) throws IOException {

            // The listener is created before delegation, so an IOException or an unsupported
            // scheme surfaces from this constructor.
            this(serviceId,
                    newSocketListener(serviceId, listeningAddress, config),
                    socketPublicationLogic,
                    outputChannel,
                    config);
        }

        /**
         * Creates a new SocketListener configured with the URI and ServiceID.
         * @param serviceId The id for the service.
         * @param listeningAddress URI of listening address.
         * @param config The ServiceConfig that configures the service.
         * @return A new SocketListener configured with the URI and ServiceID.
         * @throws IOException Problem creating the socket listener.
         */
        private static SocketListener newSocketListener(final String serviceId, final URI listeningAddress,
                                                        final ServiceConfig config) throws IOException {
           SocketListener listener = null;
            // The scheme check ignores case, so "UDP" also works. A URI with no scheme matches
            // neither branch and ends in IllegalArgumentException.
            if ("udp".equalsIgnoreCase(listeningAddress.getScheme())) {
                listener = new SocketListener.UdpSocketListener(serviceId,
                        listeningAddress);
            }
            if ("tcp".equalsIgnoreCase(listeningAddress.getScheme())) {
                // For tcp, config is read here, before the other constructor's null check, so a
                // null config fails with a NullPointerException from this call.
                listener = new SocketListener.TcpSquirtSocketListener(serviceId,
                        listeningAddress,
                        config.getInternalBufferSize());
            }
            if (listener == null) {
                throw new IllegalArgumentException("Listening Address URI must be for udp or tcp protocols!");
            }
            return listener;
        }

        /**
         * Constructor that takes the required SocketListener.
         *
         * @param serviceId     The ID for the service.
         * @param listener The input socket listener.
         * @param socketPublicationLogic   The logic to process the socket data.
         * @param outputChannel The output channel
         * @param config The configuration settings for the service.
         */
        public Builder(final String serviceId,
                       final SocketListener listener,
                       final SocketPublicationLogic<M> socketPublicationLogic,
                       final OutputChannel<InformationPacket<M>> outputChannel,
                       final ServiceConfig config) {

            Objects.requireNonNull(serviceId, "SocketPublicationService ID not allowed to be NULL!");
            // Surrounding whitespace is dropped, so "  feed1 " becomes "feed1". An id that is
            // blank after trimming is rejected.
            String tempServiceName = serviceId.trim();
            if (tempServiceName.isEmpty()) {
                throw new IllegalArgumentException("SocketPublicationService ID not allowed to be blank!");
            } else {
                this.serviceId = tempServiceName;
            }

            Objects.requireNonNull(socketPublicationLogic, "SocketPublicationLogic cannot be NULL!");
            this.logic = socketPublicationLogic;

            Objects.requireNonNull(listener, "SocketListener cannot be NULL!");
            this.listener = listener;

            Objects.requireNonNull(config, "ServiceConfig cannot be NULL!");
            this.config = config;

            // The channel is optional here. If it is null, setOutputChannel, setOutputChannels or
            // setOutputManager must be called before build.
            if(outputChannel!=null) {
                setOutputChannel(outputChannel);
            }

        }

        /**
         * Set output channels to use a specified routing policy.
         *
         * @param outputChannels    The output channels.
         * @param routingPolicy The routing policy.
         * @return The builder object.
         */
        public Builder<M> setOutputChannels(final Collection<OutputChannel<InformationPacket<M>>> outputChannels,
                                            final RoutingPolicy<M> routingPolicy) {
            Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
            Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
            // Each output setter replaces the output manager, so the last call wins.
            this.outputManager = OutputManagerFactory.buildOutputManager(serviceId, outputChannels, routingPolicy, false);
            return this;
        }

        /**
         * Set output channel to use no routing policy.
         *
         * @param outputChannel The output channel.
         * @return The builder object.
         */
        public Builder<M> setOutputChannel(final OutputChannel<InformationPacket<M>> outputChannel) {
            Objects.requireNonNull(outputChannel, "OutputChannel cannot be NULL!");
            //NOTE: no router is used.
            this.outputManager = OutputManagerFactory.buildOutputManager(serviceId, Collections.singleton(outputChannel),
                    RoutingPolicies.none(), false);
            return this;
        }

        /**
         * Sets the underlying OutputManager that will get results from this service.
         * This will override any output channels set using {@link #setOutputChannel} or
         * {@link #setOutputChannels}.
         *
         * @param outputManager The output manager to send packets that result from this service
         *                      to.
         * @return The builder instance.
         */
        public Builder<M> setOutputManager(final OutputManager<M> outputManager) {
            Objects.requireNonNull(outputManager, "OutputManager cannot be NULL!");
            this.outputManager = outputManager;
            return this;
        }

        /**
         * Sets the executor service that will run the workers of the underlying SocketInputManager.
         * If none is set, an embedded executor service is created on build.
         *
         * @param executor The executor service the SocketInputManager will use as the pool of workers.
         * @return The builder instance.
         */
        public Builder<M> setInputWorkerExecutorService(final InputWorkerExecutorService executor) {
            Objects.requireNonNull(executor, "InputWorkerExecutorService cannot be NULL!");
            this.executor = executor;
            return this;
        }

        /**
         * Creates the SocketPublicationService and sets up the input and output channels.
         *
         * @return A new SocketPublicationService instance with the input and output channels setup.
         */
        public SocketPublicationService<M> build() {
            // The default executor is sized from config.getMaximumInputWorkers(). It is kept in
            // the builder, so another build() reuses this same executor, just as it reuses the
            // output manager.
            if (executor == null) {
                this.executor = new EmbeddedInputWorkerExecutorService(this.config.getMaximumInputWorkers());
            }
            Objects.requireNonNull(serviceId);
            // This fails when no channel or manager was supplied by any constructor or setter.
            Objects.requireNonNull(outputManager, "OutputManager was NULL, were output channels properly set?");
            return new SocketPublicationService<>(serviceId, listener, logic, outputManager, config, executor);
        }
    }

}
