package afrl.phoenix.framework.components;

import java.util.Set;

/**
 * A interface for running and configuring a service engine's OutputManger.
 *
 */
public interface OutputController {

	//Defined Constants for Input Manager statistics.
	String METRIC_SERVICE_PACKET_LATENCY_NANOS = "METRIC_SERVICE_PACKET_LATENCY_NANOS";
	/**
	 * Keys for latency statistics. The unit is part of each name: nanoseconds for packets,
	 * milliseconds for messages. Values reported under a key must use that unit. Each value spells
	 * its constant's own name.
	 */
	String METRIC_SERVICE_MESSAGE_LATENCY_MILLIS = "METRIC_SERVICE_MESSAGE_LATENCY_MILLIS";

	/**
	 * Reports the services that have subscribed to receiving messages from this
	 * service.
	 *
	 * @return - a set of service ids
	 */
	Set<String> listOutputChannels();

	/**
	 * @return - String describing the status of the output channels.
	 */
	String getOutputChannelStatusReport();

	/**
	 * Starts tracking basic latency statistics by timestamping messages as they
	 * make their way through the system.
	 *
	 * @param enable
	 *            - True to enable latency tracking, false to disable.
	 */
	void setEnableLatencyCalculation(boolean enable);

	/**
	 * Indicates if Latency calculation is currently enabled.
	 *
	 * @return - True if latency calculation is enabled, false if it is disabled.
	 */
	boolean isEnableLatencyCalculation();

	/**
	 * Returns the average packet latency in nanoseconds.
	 *
	 * @return the average packet latency in nanoseconds.
	 */
	long getAveragePacketLatencyInNanoseconds();

	/**
	 * Returns the maximum packet latency in nanoseconds.
	 *
	 * @return the maximum packet latency in nanoseconds.
	 */
	long getMaximumPacketLatencyInNanoseconds();

	/**
	 * Causes output manager to reset any internal statistics.
	 */
	void resetStats();
}
