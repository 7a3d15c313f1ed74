/*
 * Produces per-interval plain averages: each run() reads the wait and handling averages from the
 * InputManagerStats and then resets them, so the next run() sees only messages handled since this
 * one. The rate is the change in the source's handled count over the elapsed time. Getters return
 * what the last run() stored, and reset() clears both this object and the source.
 */
package afrl.phoenix.framework.managers.statistics;

import afrl.phoenix.framework.managers.input.InputManagerStats;

import java.util.Objects;

/**
 * Simple Average based AveragingStrategy implementation. This populates its stats directly from an
 * InputManagerStats instance and then resets that instance s.t. the next time the AveragingStrategy
 * is run is only affected by the time since it was last run (e.g. the value stored in the
 * InputManagerStats instance is 'fresh' data.
 */
public final class SAAveragingStrategy implements AveragingStrategy {

	private final InputManagerStats imStats;
	/**
	 * Set at construction, so the first interval runs from build() to the first run().
	 */
	private long lastUpdateTimeNS = System.nanoTime();
	private long lastMessageCount = 0;
	private double waitTime = 0;
	private double handleTime = 0;
	private double rate = 0;
	private double maxRate = 0;

	private static final double NANOSECONDS_PER_SECOND = 1e9;

	private SAAveragingStrategy(final InputManagerStats imStats) {

		this.imStats = imStats;

		Objects.requireNonNull(this.imStats, "InputManagerStats cannot be null!");
	}

	@Override
	public void run() {

		final long currentTime = System.nanoTime();
		final long timeDelta = currentTime - this.lastUpdateTimeNS;

		// Each read is followed by the matching reset, so any other reader of those averages on
		// the same source sees them cleared after every run().
		this.waitTime = this.imStats.getAverageMessageWaitTime();
		this.imStats.resetAverageMessageWaitTime();

		this.handleTime = this.imStats.getAverageMessageHandlingTime();
		this.imStats.resetAverageMessageHandlingTime();

		final long messageCount = this.imStats.getNumberOfMessagesHandled();
		final long messageDelta = messageCount - this.lastMessageCount;

		// For example, 30 more messages over 500,000,000 ns give 30 / 0.5 = 60 messages per
		// second.
		this.rate = messageDelta / (timeDelta / SAAveragingStrategy.NANOSECONDS_PER_SECOND);
		if (this.rate > this.maxRate) {
			this.maxRate = this.rate;
		}

		this.lastUpdateTimeNS = currentTime;
		this.lastMessageCount = messageCount;
	}

	@Override
	public double getServiceMessagesPerSecond() {
		return this.rate;
	}

	@Override
	public double getMaximumServiceMessagesPerSecond() {
		return this.maxRate;
	}

	@Override
	public double getAverageMessageWaitTime() {
		return this.waitTime;
	}

	@Override
	public double getAverageMessageHandlingTime() {
		return this.handleTime;
	}

	@Override
	public void reset() {
		this.lastUpdateTimeNS = System.nanoTime();
		this.lastMessageCount = 0;
		this.waitTime = 0;
		this.handleTime = 0;
		this.rate = 0;
		this.maxRate = 0;

		// Also reset the InputManagerStats instance
		this.imStats.resetStats();
	}

	static double calculateMessageRatePerS(final long messageDelta, final long timeDeltaNS) {

		return messageDelta / (timeDeltaNS / SAAveragingStrategy.NANOSECONDS_PER_SECOND);
	}

	public static final class Builder implements AveragingStrategy.Builder {

		private InputManagerStats imStats;

		@Override
		public SAAveragingStrategy.Builder setInputManagerStats(final InputManagerStats imStats) {
			Objects.requireNonNull(imStats, "InputManagerStats cannot be null!");

			this.imStats = imStats;

			return this;
		}

		@Override
		public AveragingStrategy build() {
			// Without a prior setInputManagerStats() call the source is null and the constructor
			// throws NullPointerException.
			return new SAAveragingStrategy(this.imStats);
		}
	}
}
