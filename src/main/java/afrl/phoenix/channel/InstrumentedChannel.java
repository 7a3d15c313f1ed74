package afrl.phoenix.channel;

import java.util.Map;

/**
 * Interface specifying operations for accessing channel performance and statistical measures.
 */
public interface InstrumentedChannel {

	int size();

	/**
	 * Return a map of statistical information about the size of a channel:
	 *    AverageChannelSize, MaximumChannelSize, ChannelCapacity, CapacityRemaining, ChannelSize
	 */
	Map<String, Integer> getChannelStatistics();

	void resetStats();

	/**
	 * Keys of the map returned by getChannelStatistics. Callers should look values up through
	 * these constants rather than literal names.
	 */
	String METRIC_AVERAGE_CHANNEL_SIZE     = "AVERAGE_CHANNEL_SIZE";
	String METRIC_MAXIMUM_CHANNEL_SIZE     = "MAXIMUM_CHANNEL_SIZE";
	String METRIC_CHANNEL_CAPACITY         = "CHANNEL_CAPACITY";
	String METRIC_CHANNEL_CAPACITY_REMAINING = "CHANNEL_CAPACITY_REMAINING";
	String METRIC_CHANNEL_SIZE             = "CHANNEL_SIZE";
}
