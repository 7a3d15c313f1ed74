/*
 * Builds a message delivery service out of an input channel, a dissemination logic and one or more
 * output channels. Callers get a Builder from builder(). They can then swap in other output
 * channels and a routing policy, or give it an input worker executor, and finally call build().
 * build() wraps the input channel in a BasicInputManager builder. The private constructor then
 * passes that builder, the logic, an output manager made from the channels and policy, embedded
 * metrics and an EWMA averaging strategy up to AbstractService.
 */
package afrl.phoenix.services.dissemination;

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
 * ConfigurableDeliverator is a general purpose Service for delivering Messages to Clients. It can accept Configuration
 * of DisseminationLogic, InputChannel, and OutputChannels
 */
public final class ConfigurableDeliverator<M extends Message> extends AbstractService<M, M>
	implements ConfigurableDeliveratorMBean<M, M>
{
	/**
	 * Smoothing weight given to EWMAAveragingStrategy.Builder; every instance uses this same
	 * value.
	 */
	private static final double SMOOTHING_FACTOR = 0.5;

	private ConfigurableDeliverator(final String serviceId, final InputManagerBuilder<M, M> inputBuilder,
		final DisseminationServiceLogic<M, M> disseminationLogic,
		final Collection<OutputChannel<InformationPacket<M>>> outputChannels, final RoutingPolicy<M> routingPolicy,
		final ServiceConfig config)
	{
		// The output manager is made here from the final channel collection and routing policy,
		// and takes its packet latency flag from config. The Builder has already checked that
		// config is not null.
		super(serviceId, inputBuilder, disseminationLogic,
			OutputManagerFactory.buildOutputManager(serviceId, outputChannels, routingPolicy,
				config.isCalculatePacketLatency()), new EmbeddedServiceMetrics(serviceId),
			new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR));
	}

	@Override
	public void disseminate(List<M> information)
		throws Exception
	{
		throw new UnsupportedOperationException("Method not yet implemented!");
	}

	@Override
	public void disseminate(M information)
		throws Exception
	{
		throw new UnsupportedOperationException("Method not yet implemented!");
	}

	/**
	 * Creates a Builder with the same argument checks as its constructor, so outputChannel may be
	 * null but the other arguments may not.
	 */
	public static <M extends Message> Builder<M> builder(final String serviceId,
		final InputChannel<InformationPacket<M>> inputChannel,
		final DisseminationServiceLogic<M, M> disseminationLogic,
		final OutputChannel<InformationPacket<M>> outputChannel,
		final ServiceConfig config)
	{
		return new Builder<M>(serviceId, inputChannel, disseminationLogic, outputChannel, config);
	}

	public static final class Builder<M extends Message>
	{
		private String serviceId;
		private InputChannel<InformationPacket<M>> inputChannel;
		private DisseminationServiceLogic<M, M> disseminationLogic;
		private Collection<OutputChannel<InformationPacket<M>>> outputChannels;
		/**
		 * Starts as RoutingPolicies.none() and changes only when setOutputChannels is called,
		 * which also replaces the channel collection.
		 */
		private RoutingPolicy<M> routingPolicy = RoutingPolicies.none();
		private ServiceConfig config;
		/**
		 * Stays null unless setInputWorkerExecutorService is called; if it is still null, build()
		 * does not set an executor on the input manager builder.
		 */
		private InputWorkerExecutorService executor;

		@SuppressWarnings("unchecked")
		public Builder(final String serviceId, final InputChannel<InformationPacket<M>> inputChannel,
			final DisseminationServiceLogic<M, M> disseminationLogic,
			final OutputChannel<InformationPacket<M>> outputChannel,
			final ServiceConfig config)
		{
			Objects.requireNonNull(serviceId, "Service ID cannot be NULL!");
			// Because the ID is trimmed first, an ID made only of spaces, such as "   ", is
			// rejected just like "".
			if(serviceId.trim().isEmpty())
			{
				throw new IllegalArgumentException("Service ID cannot be Empty String!");
			}
			this.serviceId = serviceId;

			Objects.requireNonNull(inputChannel, "InputChannel cannot be NULL!");
			this.inputChannel = inputChannel;

			Objects.requireNonNull(disseminationLogic, "DisseminationServiceLogic cannot be NULL!");
			this.disseminationLogic = disseminationLogic;

			/* If the output channel is NULL, that's fine, just replace it with a Terminus */
			this.outputChannels = Collections.singleton(outputChannel != null ? outputChannel : new Terminus<>());

			// build() uses config for both the input manager and the packet latency flag, so a
			// null config is caught here at construction time rather than later.
			Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
			this.config = config;
		}

		/**
		 * Configuration method for setting output channel collection and routing policy
		 * @param outputChannels OutputChannel objects to be managed
		 * @param routingPolicy RoutingPolicy to use when choosing a channel
		 * @return Builder object
		 */
		public Builder<M> setOutputChannels(Collection<OutputChannel<InformationPacket<M>>> outputChannels,
			RoutingPolicy<M> routingPolicy)
		{
			Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
			// Replaces the single default channel, or the Terminus, that the constructor stored;
			// the given collection is kept by reference.
			this.outputChannels = outputChannels;

			Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
			this.routingPolicy = routingPolicy;

			return this;
		}

		/**
		 * Configuration method for setting the InputWorkerExecutorService used by the InputManager.
		 * @param executor InputWorkerExecutorService instance to use with input service
		 * @return Builder Object
		 */
		public Builder<M> setInputWorkerExecutorService(InputWorkerExecutorService executor)
		{
			Objects.requireNonNull(executor, "InputWorkerExecutorService cannot be NULL!");
			this.executor = executor;
			return this;
		}

		public ConfigurableDeliverator<M> build()
		{
			// The input manager's name is the service ID with "_input" added, so an ID of "deliv"
			// gives "deliv_input".
			InputManagerBuilder<M, M> imb =
				new BasicInputManager.Builder<M, M>(serviceId + "_input", inputChannel, config);

			if(executor != null)
			{
				imb.setInputWorkerExecutorService(executor);
			}

			// Each call to build() makes a new service, but every service made by the same builder
			// gets the same logic, input channel, output collection and config objects.
			return new ConfigurableDeliverator<M>(serviceId, imb, disseminationLogic, outputChannels, routingPolicy,
				config);
		}
	}
}
