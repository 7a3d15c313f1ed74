package afrl.phoenix.framework.managers.statistics;

import afrl.phoenix.framework.managers.input.InputManagerStats;

/**
 * Implementations are Runnable so they can be run periodically. The EWMA and SA strategies refresh
 * their values in run(). The mean strategy computes its rate on each call and only tracks the
 * maximum in run().
 */
public interface AveragingStrategy extends Runnable {

	/**
	 * Returns a measure of the number of messages being handled by the service.
	 *
	 * @return The value calculated by the AveragingStrategy.
	 */
	double getServiceMessagesPerSecond();

	/**
	 * Returns a measure of the maximum number of messages being handled by the
	 * service any time the AveragingStrategy is run.
	 *
	 * @return The maximum value calculated.
	 */
	double getMaximumServiceMessagesPerSecond();

	/**
	 * This returns the average time spent waiting on a message.
	 *
	 * @return The average time spent waiting on a message.
	 */
	double getAverageMessageWaitTime();

	/**
	 * This returns the average time spent handling a message.
	 *
	 * @return The average time spent handling a message.
	 */
	double getAverageMessageHandlingTime();

	/**
	 * This fully resets the AveragingStrategy. All stored values, including historic ones, are reset
	 * to their initial values.
	 */
	void reset();

	/**
	 * Builder interface class for constructing AveragingStrategy instances.
	 */
	public static interface Builder {

		/**
		 * Sets the InputManagerStats instance from which the averaging stats are calculated.
		 *
		 * @param imStats The InputManagerStats containing relevant service statistics.
		 *
		 * @return This builder for fluent usage.
		 */
		Builder setInputManagerStats(InputManagerStats imStats);

		/**
		 * Build an AveragingStrategy with the previously specified parameters.
		 *
		 * @return An AveragingStrategy object.
		 */
		AveragingStrategy build();
	}
}
