package afrl.phoenix.framework.managers.statistics;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;

/**
 * This class is a simple stats gathering system for embedded service management statistics. Its
 * primary functionality is able to be used to track counters and keep statistics overviews of
 * values for specific metrics in near real time. This class uses concurrent maps and synchronized
 * statistics internally to support counting from multiple threads within the user code.
 */
public final class EmbeddedServiceMetrics implements StatsManager {

	private String managerId;
	private ConcurrentHashMap<String, AtomicLong> timestamps = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, SynchronizedSummaryStatistics> metrics = new ConcurrentHashMap<>();
	private boolean available = true;
	private final String policyReport;

	/**
	 * This assigns the ID of this stats gather instance. The suffix "_EmbeddedServiceMetrics" is
	 * appended to the given ID.
	 *
	 * @param serviceId The ID of the Service being tracked.
	 * @throws NullPointerException Thrown if the serviceId is null.
	 * @throws IllegalArgumentException Thrown if the serviceId is empty and is therefore not useful
	 * for an identifier.
	 */
	public EmbeddedServiceMetrics(final String serviceId) {
		// Check the ID
		Objects.requireNonNull(serviceId, "EmbeddedServiceMetrics UID not allowed to be NULL!");
		if (serviceId.isEmpty()) {
			throw new IllegalArgumentException("EmbeddedServiceMetrics UID not allowed to be Empty!");
		}

		// Set the ID
		this.managerId = serviceId + "_EmbeddedServiceMetrics";

		// Create the policy report
		this.policyReport = this.managerId + " tracks collections of counters and metrics with SynchronizedSummaryStatistics from org.apache.commons-math.";

	}

	@Override
	public String getID() {
		return this.managerId;
	}

	@Override
	public long setNanoTimestamp(final String timestampName) {
		final long timestampValue = System.nanoTime();
		AtomicLong timestamp = this.timestamps.get(timestampName);
		if (timestamp == null) {
			// The plain get avoids computeIfAbsent on the common path. computeIfAbsent makes
			// concurrent first callers share one AtomicLong. Counters and metrics below use the
			// same pattern.
			timestamp = this.timestamps.computeIfAbsent(timestampName, name -> new AtomicLong());
		}

		timestamp.set(timestampValue);
		return timestampValue;
	}

	@Override
	public long getNanoTimestamp(final String timestampName) {
		// An unknown name reads as 0 and is not created.
		long timestampValue = 0;
		final AtomicLong timestamp = this.timestamps.get(timestampName);
		if (timestamp != null) {
			timestampValue = timestamp.get();
		}

		return timestampValue;
	}

	@Override
	public long incrementCounter(final String counterName) {
		AtomicLong counter = this.counters.get(counterName);
		if (counter == null) {
			// New counters start at 0, so the first increment returns 1 and the first decrement
			// returns -1.
			counter = this.counters.computeIfAbsent(counterName, name -> new AtomicLong());
		}
		return counter.incrementAndGet();
	}

	@Override
	public long decrementCounter(final String counterName) {
		AtomicLong counter = this.counters.get(counterName);
		if (counter == null) {
			counter = this.counters.computeIfAbsent(counterName, name -> new AtomicLong());
		}
		return counter.decrementAndGet();
	}

	@Override
	public long getCounterValue(final String counterName) {
		long counterValue = 0;
		final AtomicLong counter = this.counters.get(counterName);
		if (counter != null) {
			counterValue = counter.get();
		}
		return counterValue;
	}

	@Override
	public long getAndResetCounter(final String counterName) {
		long counterValue = 0;
		final AtomicLong counter = this.counters.get(counterName);
		if (counter != null) {
			// getAndSet makes read and clear one atomic step, so an increment cannot land between
			// them and be lost.
			counterValue = counter.getAndSet(0);
		}
		return counterValue;
	}

	@Override
	public long addCounterValue(final String counterName, final long addValue) {
		AtomicLong counter = this.counters.get(counterName);
		if (counter == null) {
			// On a new counter this returns addValue itself.
			counter = this.counters.computeIfAbsent(counterName, name -> new AtomicLong());
		}
		return counter.addAndGet(addValue);
	}

	@Override
	public void addMetricValue(final String metricName, final double value) {
		SynchronizedSummaryStatistics metric = this.metrics.get(metricName);
		if (metric == null) {
			// Each SynchronizedSummaryStatistics is individually synchronized, so concurrent
			// addValue calls on one metric are serialised.
			metric = this.metrics.computeIfAbsent(metricName, name -> new SynchronizedSummaryStatistics());
		}
		metric.addValue(value);
	}

	@Override
	public double getAverageValue(final String metricName) {
		// Unknown metrics give NaN rather than 0, so "no data" stays distinguishable from a real
		// zero mean.
		double average = Double.NaN;
		final SynchronizedSummaryStatistics metric = this.metrics.get(metricName);
		if (metric != null) {
			average = metric.getMean();
		}

		return average;
	}

	@Override
	public double getMinValue(final String metricName) {
		double min = Double.NaN;
		final SynchronizedSummaryStatistics metric = this.metrics.get(metricName);
		if (metric != null) {
			min = metric.getMin();
		}

		return min;
	}

	@Override
	public double getMaxValue(final String metricName) {
		double max = Double.NaN;
		final SynchronizedSummaryStatistics metric = this.metrics.get(metricName);
		if (metric != null) {
			max = metric.getMax();
		}

		return max;
	}

	@Override
	public void resetMetric(final String metricName) {
		final SynchronizedSummaryStatistics metric = this.metrics.get(metricName);
		if (metric != null) {
			// clear empties the values but keeps the entry, unlike reset(), which removes every
			// entry.
			metric.clear();
		}
	}

	@Override
	public boolean isAvailable() {
		return this.available;
	}

	@Override
	public void shutdown() {
		// Only the flag changes; recorded data is kept.
		this.available = false;
	}

	/**
	 * This provides a simple wrapper to calculate the Events/S rate for an Average processing time.
	 * This is generally useful because the user must otherwise manually perform this as a
	 * brittle-point in their user code.
	 *
	 * @param nanosecondsPerEventMetric The calculated average nanoseconds/event rate.
	 * @return The number of Events/S. Does not provide any fractional part due to int data type.
	 */
	public static int calculateEventsPerSecond(final Number nanosecondsPerEventMetric) {
		// For example, 2,000,000 ns per event is 0.002 s, giving 500 events/s. An input of 0 gives
		// Infinity, which casts to Integer.MAX_VALUE, and NaN casts to 0.
		final double eventRate = 1.0 / (nanosecondsPerEventMetric.doubleValue() * SECONDS_PER_NANOSECOND);
		return (int) eventRate;
	}

	@Override
	public void reset() {
		// Entries are removed, not zeroed, so later lookups behave as for names never seen.
		this.timestamps.clear();
		this.counters.clear();
		this.metrics.clear();
	}

	@Override
	public String getMangerPolicy() {
		return this.policyReport;
	}

	private static final double SECONDS_PER_NANOSECOND = 1e-9;
}
