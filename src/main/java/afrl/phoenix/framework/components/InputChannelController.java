package afrl.phoenix.framework.components;

public interface InputChannelController {

	/* ID for the attached input channel */
	String getInputChannelId();

	/**
	 * Returns a readable statistics report for the attached input channel.
	 */
	String getInputChannelStats();

}
