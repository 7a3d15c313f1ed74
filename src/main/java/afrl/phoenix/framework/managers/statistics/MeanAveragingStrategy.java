/*
 * Derives service statistics from an InputManagerStats on each call instead of sampling: the rate
 * is the total messages handled divided by the time between the first and last handled message,
 * and wait and handling times are passed straight through. run() only recomputes that rate to keep
 * the highest value seen, and reset() clears both the peak and the source's stats.
 */
package afrl.phoenix.framework.managers.statistics;

import afrl.phoenix.framework.managers.input.InputManagerStats;

import java.util.Objects;

/**
 * AveragingStrategy that utilizes values from an InputManagerStats instance to get an average
 * messages per second and an average message handling time.
 */
public final class MeanAveragingStrategy implements AveragingStrategy {

	private final InputManagerStats imStats;
	/**
	 * Volatile so a peak written by run() on one thread is visible to getters called on another.
	 */
	private volatile double maxRate = 0.0;

	private MeanAveragingStrategy(final InputManagerStats imStats) {

		this.imStats = imStats;
		Objects.requireNonNull(this.imStats, "InputManagerStats cannot be null!");
	}

	@Override
	public void run() {

		final double rate = this.getServiceMessagesPerSecond();
		if (rate > this.maxRate) {
			this.maxRate = rate;
		}
	}

	@Override
	public double getServiceMessagesPerSecond() {
		final long firstHandleTime = this.imStats.getFirstMessageHandledTime();
		final long lastHandleTime = this.imStats.getLastMessageHandledTime();

		return MeanAveragingStrategy.calculateMessageRatePerS(this.imStats.getNumberOfMessagesHandled(), lastHandleTime - firstHandleTime);
	}

	@Override
	public double getMaximumServiceMessagesPerSecond() {
		return this.maxRate;
	}

	@Override
	public double getAverageMessageWaitTime() {
		return this.imStats.getAverageMessageWaitTime();
	}

	@Override
	public double getAverageMessageHandlingTime() {
		return this.imStats.getAverageMessageHandlingTime();
	}

	@Override
	public void reset() {
		this.imStats.resetStats();
		this.maxRate = 0.0;
	}

	static double calculateMessageRatePerS(final long messageDelta, final long timeDeltaNS) {

		// A zero or negative span yields 0.0, as when only one message was handled and first
		// equals last; otherwise 100 messages over 2,000,000,000 ns give 50 per second.
		return timeDeltaNS <= 0 ? 0.0 : messageDelta / (timeDeltaNS / MeanAveragingStrategy.NANOSECONDS_PER_SECOND);
	}

	public static final class Builder implements AveragingStrategy.Builder {

		private InputManagerStats imStats;

		@Override
		public MeanAveragingStrategy.Builder setInputManagerStats(final InputManagerStats imStats) {
			Objects.requireNonNull(imStats, "InputManagerStats cannot be null!");

			this.imStats = imStats;

			return this;
		}

		@Override
		public AveragingStrategy build() {
			return new MeanAveragingStrategy(this.imStats);
		}
	}

	private static final double NANOSECONDS_PER_SECOND = 1e9;
}
