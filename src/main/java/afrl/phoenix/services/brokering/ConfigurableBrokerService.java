package afrl.phoenix.services.brokering;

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

/**
 * The implementation of the BrokeringService, which takes information decides
 * which consumers need it, then dispatches the information to those consumers.
 *
 *
 */
public final class ConfigurableBrokerService<M extends Message> extends AbstractService<M, M> implements ConfigurableBrokerServiceMBean<M, M> {
    
    /**
     * With a factor of 0.5, a new sample and the running average weigh equally. For example, an
     * average of 10 and a sample of 20 give 15.
     */
    private static final double SMOOTHING_FACTOR = 0.5;
    
    private ConfigurableBrokerService(String serviceId, InputManagerBuilder<M, M> inputBuilder,
            BrokeringServiceLogic<M> brokeringLogic,
            Collection<OutputChannel<InformationPacket<M>>> outputChannels, RoutingPolicy<M> routingPolicy,
            ServiceConfig config) {
        // Packet latency is calculated in the output manager only when the config asks for it.
        super(serviceId, inputBuilder, brokeringLogic,
                OutputManagerFactory.buildOutputManager(
                        serviceId, outputChannels, routingPolicy, config.isCalculatePacketLatency()),
                new EmbeddedServiceMetrics(serviceId),
                new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR));
    }
    
    @Override
    public List<InformationPacket<M>> broker(List<InformationPacket<M>> informationList) throws Exception {
        Objects.requireNonNull(informationList, "Cannot broker a NULL InformationPacket List");
        // The constructor accepts only a BrokeringServiceLogic as the logic, and this cast depends
        // on that.
        return ((BrokeringServiceLogic<M>) logic).serviceAction(informationList);
    }
    
    @Override
    public List<String> broker(InformationPacket<M> information) throws Exception {
        throw new UnsupportedOperationException("Method not yet implemented!");
    }
    
    /**
     * Helper method to create a Builder along with the necessary required
     * elements: service id, input channels, logic to use and output channels.
     *
     * @param <M> The information type
     * @param serviceId The service id to pass to the builder
     * @param inputChannel The input channel for the builder to pull information
     * from
     * @param brokeringLogic The logic by which information will be brokered
     * @param outputChannel Output channel to push information to
     * @param config The service config token to bootstrap with
     * @return The ConfigurableBrokerService.Builder, unbuilt
     */
    public static <M extends Message> Builder<M> builder(String serviceId, InputChannel<InformationPacket<M>> inputChannel, BrokeringServiceLogic<M> brokeringLogic, OutputChannel<InformationPacket<M>> outputChannel, ServiceConfig config) {
        return new Builder<>(serviceId, inputChannel, brokeringLogic, outputChannel, config);
    }
    
    /**
     * Builder for the Brokering Service.
     *
     * @param <M> the information type
     */
    public static final class Builder<M extends Message> {
        
        private String serviceId;
        private InputChannel<InformationPacket<M>> inputChannel;
        private BrokeringServiceLogic<M> brokeringLogic;
        private Collection<OutputChannel<InformationPacket<M>>> outputChannels;
        /**
         * Without setOutputChannels, packets are routed with RoutingPolicies.none().
         */
        private RoutingPolicy<M> routingPolicy = RoutingPolicies.none();
        private ServiceConfig config;
        private InputWorkerExecutorService executor;
        
        public Builder(String serviceId, InputChannel<InformationPacket<M>> inputChannel, BrokeringServiceLogic<M> brokeringLogic, OutputChannel<InformationPacket<M>> outputChannel, ServiceConfig config) {
            Objects.requireNonNull(serviceId, "Service ID cannot be NULL!");
            // Blank IDs are rejected, but a valid ID is kept untrimmed, so surrounding spaces stay
            // in the service ID and the input manager name.
            if (serviceId.trim().isEmpty()) {
                throw new IllegalArgumentException("Service ID cannot be Empty String!");
            }
            this.serviceId = serviceId;
            Objects.requireNonNull(inputChannel, "InputChannel cannot be NULL!");
            this.inputChannel = inputChannel;
            Objects.requireNonNull(brokeringLogic, "BrokeringServiceLogic cannot be NULL!");
            this.brokeringLogic = brokeringLogic;
            // A null output channel is replaced by a Terminus. The result is a one-element
            // immutable collection.
            this.outputChannels = Collections.singleton(outputChannel != null
                    ? outputChannel
                    : new Terminus<>());
            
            Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
            this.config = config;
        }
        
        /**
         * Method to set a specified number of output channels to forward messages to, along with the output policy
         * 
         * @param outputChannels the list of output channels to provide to the builder receiving messages from the built service
         * @param routingPolicy the routing policy to evaluate messages before instructing the manager to route associated messages to the output channels
         * @return the builder itself for chaining methods together
         */
        public Builder<M> setOutputChannels(Collection<OutputChannel<InformationPacket<M>>> outputChannels, RoutingPolicy<M> routingPolicy) {
            Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
            // This replaces the channel given to the constructor; it does not add to it.
            this.outputChannels = outputChannels;
            Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
            this.routingPolicy = routingPolicy;
            return this;
        }
        
        public Builder<M> setInputWorkerExecutorService(InputWorkerExecutorService executor) {
            Objects.requireNonNull(executor, "InputWorkerExecutorService cannot be NULL!");
            this.executor = executor;
            return this;
        }
        
        /**
         * Build the completed ConfigurableBrokeringService with an input manager initialized to pull information in from
         * the input channels and push information to the output channels
         * 
         * @return a fully built BrokeringService
         */
        public ConfigurableBrokerService<M> build() {
            // The input manager is named after the service, for example "broker1" becomes
            // "broker1_input".
            InputManagerBuilder<M, M> imb = new BasicInputManager.Builder<>(serviceId + "_input", inputChannel, config);

            // With no executor set, the input manager keeps whatever executor its own builder uses
            // by default.
            if (executor != null) {
                imb.setInputWorkerExecutorService(executor);
            }
            
            return new ConfigurableBrokerService<>(serviceId, imb, brokeringLogic, outputChannels, routingPolicy, config);
        }
    }
}
