package afrl.phoenix.framework.components;

/**
 * Common interface for worker control actions.
 */
public interface WorkerControls {

	/**
	 * Limit quoted in the addWorker docs. Implementations report their own limit through
	 * getMaximumNumberOfWorkers, which need not equal this value.
	 */
	static final int MAXIMUM_NUMBER_OF_WORKERS = 1000;

	/**
	 * Returns the maximum number of workers that may be used.
	 * 
	 * @return The maximum number of workers.
	 */
	int getMaximumNumberOfWorkers();

	/**
	 * Returns the number of active workers.
	 * 
	 * @return The number of worker tasks currently running.
	 */
	int getNumberOfWorkers();

	/**
	 * Adds and Activates a input worker at a time. Blocks until the add
	 * operation has completed. {@link #MAXIMUM_NUMBER_OF_WORKERS} is currently
	 * set to 1000 workers.
	 * 
	 * @return true if successfully added, otherwise false.
	 */
	boolean addWorker();

	/**
	 * Removes an input worker.
	 * 
	 * @return true if successfully removed, otherwise false.
	 */
	boolean removeWorker();
}
