/*
 * Assembles a repository service on top of AbstractService from an input channel, a repository
 * logic and output channels. It adds an output manager, embedded metrics and an EWMA averaging
 * strategy. Callers go through the Builder: its constructor checks the required parts, optional
 * setters replace the outputs and routing or supply an input executor, and build wires an input
 * manager builder into the private constructor. getRepositoryURI reports the repository logic's
 * URI as a string.
 */
package afrl.phoenix.services.repository;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.channel.Terminus;
import afrl.phoenix.core.Query;
import afrl.phoenix.framework.AbstractService;
import afrl.phoenix.framework.managers.input.BasicInputManager;
import afrl.phoenix.framework.managers.input.InputManagerBuilder;
import afrl.phoenix.framework.managers.input.InputWorkerExecutorService;
import afrl.phoenix.framework.managers.output.OutputManagerFactory;
import afrl.phoenix.framework.managers.output.RoutingPolicies;
import afrl.phoenix.framework.managers.output.RoutingPolicy;
import afrl.phoenix.framework.managers.statistics.EWMAAveragingStrategy;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Configurable repository service.
 * 
 *
 * @param <I> service input type.
 * @param <O> service output type.
 */
public final class ConfigurableRepositoryService<I extends Message, O extends Message>
        extends AbstractService<I, O> implements ConfigurableRepositoryServiceMBean<I, O> {

    /**
     * Smoothing factor for the EWMA statistics. At 0.5 the newest sample and the running average
     * weigh equally, so an average of 10 followed by a sample of 20 gives 15.
     */
    private static final double SMOOTHING_FACTOR = 0.5;
    
    /**
     * Private, so a service can only be built through Builder.build.
     */
    private ConfigurableRepositoryService(final String serviceId,
                                          final InputManagerBuilder<I, O> inputBuilder,
                                          final RepositoryServiceLogic<I, O> repositoryLogic,
                                          final Collection<OutputChannel<InformationPacket<O>>> outputChannels,
                                          final RoutingPolicy<O> routingPolicy,
                                          final ServiceConfig config) {
        // The output manager is built here from the channels and the routing policy. Packet
        // latency is measured only when the config enables it.
        super(serviceId,
              inputBuilder,
              repositoryLogic,
              OutputManagerFactory
                      .buildOutputManager(serviceId, outputChannels, routingPolicy, config.isCalculatePacketLatency()),
              new EmbeddedServiceMetrics(serviceId),
              new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR));
    }

    @Override
    public int archiveRecords(final Query query) throws Exception {
        throw new UnsupportedOperationException("Method not yet implemented!");
    }

    @Override
    public int deleteRecords(final Query query) throws Exception {
        throw new UnsupportedOperationException("Method not yet implemented!");
    }

    @Override
    public void insert(final List<I> information) throws Exception {
        throw new UnsupportedOperationException("Method not yet implemented!");
    }

    @Override
    public String getRepositoryURI() {
        // The raw cast relies on the constructor having handed AbstractService a
        // RepositoryServiceLogic. If that logic is a CompositeRepoLogic or a SubscribingRepoLogic,
        // this call throws UnsupportedOperationException.
        return ((RepositoryServiceLogic) logic).getRepositoryURI().toString();
    }

    /**
     * Shortcut for the Builder constructor, with the same checks.
     */
    public static <I extends Message, O extends Message> Builder<I, O> builder(final String serviceId,
                                                                               final InputChannel<InformationPacket<I>> inputChannel,
                                                                               final RepositoryServiceLogic<I, O> repositoryLogic,
                                                                               final OutputChannel<InformationPacket<O>> outputChannel,
                                                                               final ServiceConfig config) {
        return new Builder<>(serviceId, inputChannel, repositoryLogic, outputChannel, config);
    }

    public static final class Builder<I extends Message, O extends Message> {

        private String serviceId;
        private InputChannel<InformationPacket<I>> inputChannel;
        private RepositoryServiceLogic<I, O> repositoryLogic;
        private Collection<OutputChannel<InformationPacket<O>>> outputChannels;
        /**
         * No routing policy is applied unless setOutputChannels replaces this default.
         */
        private RoutingPolicy<O> routingPolicy = RoutingPolicies.none();
        private ServiceConfig config;
        /**
         * Optional; while it is null, the input manager builder keeps its own executor.
         */
        private InputWorkerExecutorService executor;

        public Builder(final String serviceId,
                       final InputChannel<InformationPacket<I>> inputChannel,
                       final RepositoryServiceLogic<I, O> repositoryLogic,
                       final OutputChannel<InformationPacket<O>> outputChannel,
                       final ServiceConfig config) {
            Objects.requireNonNull(serviceId, "Service ID cannot be NULL!");
            // Trimming rejects IDs made only of whitespace, such as "  ", as well as "".
            if (serviceId.trim().isEmpty()) {
                throw new IllegalArgumentException("Service ID cannot be Empty String!");
            }

            this.serviceId = serviceId;

            Objects.requireNonNull(inputChannel, "InputChannel cannot be NULL!");
            this.inputChannel = inputChannel;

            Objects.requireNonNull(repositoryLogic, "RepositoryServiceLogic cannot be NULL!");
            this.repositoryLogic = repositoryLogic;

            // A null output channel becomes a Terminus, so the builder always starts with exactly
            // one output channel. The singleton collection cannot be modified.
            this.outputChannels = Collections.singleton(outputChannel != null ? outputChannel : new Terminus<>());

            Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
            this.config = config;
        }

        /**
         * Replaces the single channel chosen in the constructor. Channels and policy are given
         * together, and neither may be null.
         */
        public Builder<I, O> setOutputChannels(final Collection<OutputChannel<InformationPacket<O>>> outputChannels,
                                               final RoutingPolicy<O> routingPolicy) {
            Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
            this.outputChannels = outputChannels;

            Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
            this.routingPolicy = routingPolicy;

            return this;
        }

        public Builder<I, O> setInputWorkerExecutorService(final InputWorkerExecutorService executor) {
            Objects.requireNonNull(executor, "InputWorkerExecutorService cannot be NULL!");
            this.executor = executor;
            return this;
        }

        public ConfigurableRepositoryService<I, O> build() {
            // The input manager is named after the service, so ID "repo1" gives "repo1_input".
            final InputManagerBuilder<I, O> imb =
                    new BasicInputManager.Builder<>(serviceId + "_input", inputChannel, config);
            // The executor is passed on only when a caller has set one.
            if (executor != null) {
                imb.setInputWorkerExecutorService(executor);
            }
            // Each call to build makes a new input manager builder and a new service from the
            // current builder state.
            return new ConfigurableRepositoryService<>(serviceId,
                                                       imb,
                                                       repositoryLogic,
                                                       outputChannels,
                                                       routingPolicy,
                                                       config);
        }
    }
}
