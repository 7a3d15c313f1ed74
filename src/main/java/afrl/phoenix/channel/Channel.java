package afrl.phoenix.channel;

import afrl.phoenix.framework.Entity;

/**
 * The interface to the concept of a generic communication channel.
 * This is an abstract concept for various means of communications 
 * (queue-based, memory-based, TCP, etc..). 
 * 
 * @see afrl.phoenix.channel.InputChannel InputChannel.
 * @see afrl.phoenix.channel.OutputChannel OutputChannel.
 * @see afrl.phoenix.channel.AwaitingTerminus AwaitingTerminus.
 * @see afrl.phoenix.channel.NullChannel NullChannel.
 */
public interface Channel extends Entity
{			
	/**
	 * A controller method for the channel. Depending on the implementation,
	 * it may be the case that the channel goes offline temporarily due to
	 * the underlying network stack, message queue or badly behaving physical
	 * hardware. Calls to this method can help inform other channels that this
	 * one is not ready for service.
	 * 
	 * WARNING: This method can return before the underlying channel 
	 * implementation is actually ready to process incoming data.
	 * 
	 * @return false if the channel is not actually running. True if it is.
	 */
	public boolean isActive();
}
