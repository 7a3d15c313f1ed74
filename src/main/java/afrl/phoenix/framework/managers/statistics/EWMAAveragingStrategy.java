/*
 * Turns the cumulative counters of an InputManagerStats into exponentially smoothed handling time,
 * wait time and message rate, plus the highest smoothed rate seen. Each run() call samples the
 * source, blends each sample into its running value with the smoothing factor, then records the
 * current time and count as the start of the next interval. The getters only return what the last
 * run() left, and reset() clears this object's state without touching the source.
 */
package afrl.phoenix.framework.managers.statistics;

import afrl.phoenix.framework.managers.input.InputManagerStats;

import java.util.Objects;

/**
 * AveragingStrategy class implementing a standard exponentially weighted moving average (EWMA).
 *
 * It is "standard" in the sense that every value gets the same (weighted) treatment (i.e. bins of
 * equal size are not used to get historic averages/rates). Each new value has a weight (i.e.
 * smoothing factor) between 0.0 and 1.0.
 *
 * This AveragingStrategy utilizes values directly from an InputManagerStats instance.
 */
public final class EWMAAveragingStrategy implements AveragingStrategy {

	private final InputManagerStats imStats;
	private final double smoothingFactor;
	/**
	 * Set at construction, so the first run() measures its interval from when build() was called.
	 */
	private long lastUpdateTimeNS = System.nanoTime();
	private long lastMessageCount = 0;
	private double decayedHandleTime = 0;
	private double decayedWaitTime = 0;
	private double decayedMessageRate = 0;
	private double maxDecayedMessageRate = 0;

	private static final double NANOSECONDS_PER_SECOND = 1e9;

	private EWMAAveragingStrategy(final InputManagerStats imStats, final double smoothingFactor) {

		this.imStats = imStats;
		this.smoothingFactor = smoothingFactor;

		Objects.requireNonNull(this.imStats, "InputManagerStats cannot be null!");
	}

	@Override
	public void run() {

		final long currentTime = System.nanoTime();
		// The source's handled count is cumulative, so subtracting the count saved by the previous
		// run() gives only the messages handled in this interval.
		final long timeDeltaNS = currentTime - this.lastUpdateTimeNS;
		final long messageCount = this.imStats.getNumberOfMessagesHandled();
		final long messageDelta = messageCount - this.lastMessageCount;

		double averageValue = this.imStats.getAverageMessageHandlingTime();
		this.decayedHandleTime = EWMAAveragingStrategy.calculateDecayedAvg(this.smoothingFactor, averageValue, this.decayedHandleTime);

		averageValue = this.imStats.getAverageMessageWaitTime();
		this.decayedWaitTime = EWMAAveragingStrategy.calculateDecayedAvg(this.smoothingFactor, averageValue, this.decayedWaitTime);

		// For example, 500 messages over 250,000,000 ns gives 500 / 0.25 = 2000 messages per
		// second, which is then smoothed like the two times above.
		double messageRate = EWMAAveragingStrategy.calculateMessageRatePerS(messageDelta, timeDeltaNS);
		this.decayedMessageRate = EWMAAveragingStrategy.calculateDecayedAvg(this.smoothingFactor, messageRate, this.decayedMessageRate);
		if (this.decayedMessageRate > this.maxDecayedMessageRate) {
			this.maxDecayedMessageRate = this.decayedMessageRate;
		}

		this.lastUpdateTimeNS = currentTime;
		this.lastMessageCount = messageCount;
	}

	/**
	 * Moves the old value a fraction of the way toward the new one: with factor 0.2, old 10 and
	 * new 20 the result is 10 + 0.2 * (20 - 10) = 12.
	 */
	protected static double calculateDecayedAvg(final double smoothingFactor, final double newAvg, final double decayedAvg) {

		return decayedAvg + smoothingFactor * (newAvg - decayedAvg);
	}

	protected static double calculateMessageRatePerS(final long messageDelta, final long timeDeltaNS) {

		return messageDelta / (timeDeltaNS / EWMAAveragingStrategy.NANOSECONDS_PER_SECOND);
	}

	@Override
	public double getServiceMessagesPerSecond() {
		return this.decayedMessageRate;
	}

	@Override
	public double getMaximumServiceMessagesPerSecond() {
		return this.maxDecayedMessageRate;
	}

	@Override
	public double getAverageMessageWaitTime() {
		return this.decayedWaitTime;
	}

	@Override
	public double getAverageMessageHandlingTime() {
		return this.decayedHandleTime;
	}

	@Override
	public void reset() {

		this.lastUpdateTimeNS = System.nanoTime();
		this.lastMessageCount = 0;
		this.decayedHandleTime = 0;
		this.decayedWaitTime = 0;
		this.decayedMessageRate = 0;
		this.maxDecayedMessageRate = 0;
	}

	public static final class Builder implements AveragingStrategy.Builder {

		private final double smoothingFactor;
		private InputManagerStats imStats;

		public Builder(final double smoothingFactor) {

			// Both ends are excluded: 0.0 would never move the average and 1.0 would simply copy
			// each new sample, so either value throws.
			if ((smoothingFactor <= 0.0) || (smoothingFactor >= 1.0)) {
				throw new IllegalArgumentException("The smoothing factor must be between 0 and 1. That is 0.0 < x < 1.0, where x is the smoothing factor.");
			}
			this.smoothingFactor = smoothingFactor;
		}

		@Override
		public EWMAAveragingStrategy.Builder setInputManagerStats(final InputManagerStats imStats) {
			Objects.requireNonNull(imStats, "InputManagerStats cannot be null!");

			this.imStats = imStats;

			return this;
		}

		/**
		 * If setInputManagerStats() was never called, the null source is passed on and the
		 * constructor throws NullPointerException.
		 */
		@Override
		public AveragingStrategy build() {

			return new EWMAAveragingStrategy(this.imStats, this.smoothingFactor);
		}
	}
}
