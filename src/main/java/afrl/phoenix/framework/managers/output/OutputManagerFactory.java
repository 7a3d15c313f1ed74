/*
 * Picks the OutputManager implementation from the number of output channels: exactly one gives a
 * SimpleOutputManager on that channel, any other count gives a RoutingOutputManager that uses the
 * routing policy.
 */
package afrl.phoenix.framework.managers.output;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Collection;
import java.util.Objects;

public final class OutputManagerFactory {
	
	public final static <O extends Message> OutputManager<O> buildOutputManager(final String serviceId, 
			final Collection<OutputChannel<InformationPacket<O>>> outputChannels, 
			final RoutingPolicy<O> policy, 
			final boolean calculatePacketLatency) {

		Objects.requireNonNull(outputChannels, "Cannot build OutputManager with NULL output channels!");
		
		if(outputChannels.size() == 1) {
			// With a single channel the policy argument is not passed on.
			return new SimpleOutputManager<>(serviceId, outputChannels.iterator().next(), calculatePacketLatency);
		}
		else {
			return new RoutingOutputManager<>(serviceId, outputChannels, policy, calculatePacketLatency);
		}
	}
	
	private OutputManagerFactory () {
		// Throwing here stops construction even through reflection.
		throw new AssertionError("OutputManagerFactory is a static utility class!");
	}
}
