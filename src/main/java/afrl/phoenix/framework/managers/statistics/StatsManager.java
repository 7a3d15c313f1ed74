package afrl.phoenix.framework.managers.statistics;

import afrl.phoenix.framework.managers.ServiceManager;

/**
 * An interface describing a {@link ServiceManager} which is to be used for tracking statistics
 * (e.g. counters) as well as method execution timings. The Service Framework will provide an
 * implementation of this class ({@link EmbeddedServiceMetrics}) for use in tracking onboard service
 * timings and performance.
 */
public interface StatsManager extends ServiceManager {

	/**
	 * Sets a particular timestamp to the current time in nanoseconds. Nanosecond timestamps are
	 * often useful for tracking timings between events.
	 *
	 * @param timestampName The name of the recorded timestamp. The name can be used later to retrieve
	 * values of the timestamp.
	 * @return The timestamp value so it may be inspected with minimal overhead.
	 */
	long setNanoTimestamp(String timestampName);

	/**
	 * This allows users to retrieve a previously recorded timestamp. If no timestamp with the
	 * specified name was found, a value of zero (0) is returned.
	 *
	 * @param timestampName The name of the previously recorded timestamp.
	 * @return The current stored value of the named timestamp. If a timestamp by the specified name
	 * does not exist, a zero (0) value is returned.
	 */
	long getNanoTimestamp(String timestampName);

	/**
	 * Increments a particular counter by 1. This is equivalent to the
	 * {@link #addCounterValue(java.lang.String, long)} method with a value of 1. Users should be
	 * cautious in using this to ensure that it is not called repeatedly in a tight loop as it can
	 * have an adverse impact on the performance of the user code.
	 *
	 * @param counterName The name of the stored counter. The name can be used later to retrieve the
	 * value of that counter.
	 * @return The newly incremented value so it may be inspected with minimal overhead.
	 */
	long incrementCounter(String counterName);

	/**
	 * Decrements a particular counter by 1. This is equivalent to the
	 * {@link #addCounterValue(java.lang.String, long)} method with a value of -1. Users should be
	 * cautious in using this to ensure that it is not called repeatedly in a tight loop as it can
	 * have an adverse impact on the performance of the user code.
	 *
	 * @param counterName The name of the stored counter. The name can be used later to retrieve the
	 * value of that counter.
	 * @return The newly decremented value so it may be inspected with minimal overhead.
	 */
	long decrementCounter(String counterName);

	/**
	 * This allows users to retrieve the current value of a named counter. If no counter with the
	 * specified name was found, a value of zero (0) is returned.
	 *
	 * @param counterName The name of the previously recorded counter.
	 * @return The current stored value of the named counter. If a counter by the specified name does
	 * not exist, a zero (0) value is returned.
	 */
	long getCounterValue(String counterName);

	/**
	 * This allows users to retrieve the current value of a named counter, then resets that counter
	 * to zero. A missing counter is handled the same as it is in the
	 * {@link #getCounterValue(java.lang.String)} method.
	 *
	 * @param counterName The name of the specified counter.
	 * @return The value of the specified counter before it was atomically reset to zero.
	 */
	long getAndResetCounter(String counterName);

	/**
	 * Adds a particular value to a stored counter. If the counter does not yet exist a new one is
	 * created using the given name and initialized to
	 * the passed {@code addValue}. Note that it may be desired to use the
	 * {@link #incrementCounter(java.lang.String)} or {@link #decrementCounter(java.lang.String)}
	 * methods instead
	 * for ease of use.
	 *
	 * @param counterName The name of the stored counter. The name can be used later to retrieve the
	 * value of that counter.
	 * @param addValue A value to add to the current counter.
	 * @return The newly incremented value so it may be inspected with minimal overhead.
	 */
	long addCounterValue(String counterName, long addValue);

	/**
	 * Add a particular value to the named metric. If the metric does not yet exist, then a new one
	 * is created. Metrics store a set of values and statistics describing those values. Use of this
	 * method to store the execution times of a long method is one example of an intended use case for
	 * this class.
	 *
	 * @param metricName The name of the metric state to which the data should be written.
	 * @param value The raw value to add to the metric.
	 */
	void addMetricValue(String metricName, double value);

	/**
	 * This will return the mean value for the named Metric. If the Metric does not exist, then NaN
	 * is returned.
	 *
	 * @param metricName The name of the Metric.
	 * @return The mean value for the named Metric. If the Metric does not exist, NaN is returned.
	 */
	double getAverageValue(String metricName);

	/**
	 * This will return the minimum value for the named Metric. If the Metric does not exist, then
	 * NaN is returned.
	 *
	 * @param metricName The name of the Metric.
	 * @return The minimum value for the named Metric. If the Metric does not exist, NaN is returned.
	 */
	double getMinValue(String metricName);

	/**
	 * This will return the maximum value for the named Metric. If the Metric does not exist, then
	 * NaN is returned.
	 *
	 * @param metricName The name of the Metric.
	 * @return The maximum value for the named Metric. If the Metric does not exist, NaN is returned.
	 */
	double getMaxValue(String metricName);

	/**
	 * This will reset the values associated with the named Metric. This can be used to test a single
	 * method or group of methods and track timings by resetting all previously recorded metric
	 * values.
	 *
	 * @param metricName The name of the Metric.
	 */
	void resetMetric(String metricName);

	/**
	 * Resets the entire state of this StatsManager. This includes any previously known timestamp
	 * values, counter values, and metric values and statistics.
	 */
	void reset();
}
