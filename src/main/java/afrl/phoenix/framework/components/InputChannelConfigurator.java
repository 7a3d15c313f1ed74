package afrl.phoenix.framework.components;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * Interface for input channel configuration.
 * 
 * @param <M>
 *            Message type being communicated over the input channel.
 */
public interface InputChannelConfigurator<M extends Message> {

	/**
	 * Sets the input channel reference that my be subscribed to produced
	 * messages. Will only succeed if the a valid input channel reference is not
	 * already present, use removeChannel to remove the old channel before
	 * attempting to overwrite the old channel reference.
	 * 
	 * @param channel
	 *            - The input channel reference.
	 * @return true if input channel was set, otherwise false.
	 */
	boolean setChannel(InputChannel<InformationPacket<M>> channel);

	/* ID for the attached input channel */
	String getInputChannelId();

	/**
	 * Removes and returns the current input channel reference.
	 * 
	 * @return the current input channel reference being used by the engine.
	 */
	InputChannel<InformationPacket<M>> removeChannel();

}
