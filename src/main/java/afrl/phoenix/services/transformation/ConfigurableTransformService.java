/*
 * Assembles a transform service from an input channel, a transform logic, output channels with a
 * routing policy, and a service config. Builder checks and defaults the arguments. build then
 * wraps the input channel in a BasicInputManager builder and passes it to AbstractService.
 * AbstractService also receives an output manager, embedded metrics and an EWMA averaging
 * strategy. transform hands each packet to the logic's single-packet serviceAction.
 */
package afrl.phoenix.services.transformation;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.channel.Terminus;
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

public final class ConfigurableTransformService<I extends Message, O extends Message>
        extends AbstractService<I, O> implements ConfigurableTransformServiceMBean<I, O> {

    // Smoothing factor for the EWMA averaging of service metrics.
    private static final double SMOOTHING_FACTOR = 0.5;


    /**
     * Private, so instances come only from Builder.build.
     */
    private ConfigurableTransformService(String serviceId,
                                         InputManagerBuilder<I, O> inputBuilder,
                                         TransformServiceLogic<I, O> transformLogic,
                                         Collection<OutputChannel<InformationPacket<O>>> outputChannels,
                                         RoutingPolicy<O> routingPolicy,
                                         ServiceConfig config){
        // The config's packet-latency flag decides whether the output manager calculates latency.
        // The metrics id is derived from the service id, so "svc" gives "svc_metrics".
        super(serviceId, inputBuilder, transformLogic,
                OutputManagerFactory.buildOutputManager(serviceId, outputChannels,
                                                        routingPolicy, config.isCalculatePacketLatency()),
                new EmbeddedServiceMetrics(serviceId + "_metrics"),
                new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR));
    }

    /**
     * Performs transformation for a given Information object.
     *
     * @param information {@link InformationPacket} received information
     * @return List of {@link InformationPacket}s transformed from the received {@link InformationPacket}.
     */
    @Override
    public List<InformationPacket<O>> transform(final InformationPacket<I> information)
            throws Exception {
        Objects.requireNonNull(information, "Cannot transform a NULL InformationPacket");
        // The cast holds for services built here because the constructor always passes a
        // TransformServiceLogic as the logic.
        return ((TransformServiceLogic<I, O>) this.logic).serviceAction(information);
    }

    /**
     * Shorthand for calling the Builder constructor with the same arguments.
     */
    public static <I extends Message, O extends Message> Builder<I, O> builder(
            final String serviceId,
            final InputChannel<InformationPacket<I>> inputChannel,
            final TransformServiceLogic<I, O> transformLogic,
            final OutputChannel<InformationPacket<O>> outputChannel,
            final ServiceConfig config
            ){
        return new Builder<>(serviceId, inputChannel, transformLogic, outputChannel, config);
    }

    /**
     * Holds the validated arguments until build, and build may be called more than once, each time
     * sharing the same logic instance.
     */
    public final static class Builder<I extends Message, O extends Message>{
        private String serviceId;
        private InputChannel<InformationPacket<I>> inputChannel;
        private TransformServiceLogic<I, O> transformLogic;
        private Collection<OutputChannel<InformationPacket<O>>> outputChannels;
        private RoutingPolicy<O> routingPolicy;
        private ServiceConfig config;
        private InputWorkerExecutorService executor;

        public Builder(final String serviceId,
                       final InputChannel<InformationPacket<I>> inputChannel,
                       final TransformServiceLogic<I, O> transformLogic,
                       final OutputChannel<InformationPacket<O>> outputChannel,
                       final ServiceConfig config){
            // Stays in effect unless setOutputChannels supplies both channels and a policy.
            this.routingPolicy = RoutingPolicies.none(); // Default policy of none.

            Objects.requireNonNull(serviceId, "Service ID cannot be NULL!");
            // Trimming means a whitespace-only id such as "  " is rejected as well.
            if(serviceId.trim().isEmpty())
                throw new IllegalArgumentException("Service ID cannot be Empty String!");
            this.serviceId = serviceId;

            Objects.requireNonNull(inputChannel, "InputChannel cannot be NULL!");
            this.inputChannel = inputChannel;

            Objects.requireNonNull(transformLogic, "TransformServiceLogic cannot be NULL!");
            this.transformLogic = transformLogic;

            // A null output channel becomes a Terminus, so the service always has exactly one
            // output channel by default.
            this.outputChannels = Collections.singleton((outputChannel != null)
                    ? outputChannel : new Terminus<>());

            Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
            this.config = config;
        }

        /**
         * Replaces the channel from the constructor entirely, and channels and policy are set
         * together so a multi-channel setup always has a policy.
         */
        public Builder<I, O> setOutputChannels(final Collection<OutputChannel<InformationPacket<O>>> outputChannels,
                                               final RoutingPolicy<O> routingPolicy){
            Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
            this.outputChannels = outputChannels;

            Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
            this.routingPolicy = routingPolicy;
            return this;
        }

        /**
         * Optional, and when left unset build leaves the input manager's own executor choice
         * alone.
         */
        public Builder<I, O> setInputWorkerExecutorService(InputWorkerExecutorService executor){
            Objects.requireNonNull(executor, "InputWorkerExecutorService cannot be NULL!");
            this.executor = executor;
            return this;
        }

        public ConfigurableTransformService<I, O> build(){
            // The input manager id is derived from the service id, so "svc" gives "svc_input".
            final InputManagerBuilder<I, O> imb = new BasicInputManager.Builder<>(
                    this.serviceId + "_input",
                    this.inputChannel,
                    this.config
            );

            // Only an executor that was supplied is passed on.
            if(this.executor != null) imb.setInputWorkerExecutorService(this.executor);

            return new ConfigurableTransformService<>(
                    this.serviceId,
                    imb,
                    this.transformLogic,
                    this.outputChannels,
                    this.routingPolicy,
                    this.config
            );
        }
    }
}
