package afrl.phoenix.framework.managers.input;

/**
 * All Input services need a worker to actually perform the service.
 *
 * <p>Individual {@code InputWorker} implementations will support the different services logic categories described by
 * the framework documentation that make this a very generic design pattern.
 */
public interface InputWorker extends Runnable {

    /**
     * Is this worker currently running?
     *
     * @return true if this worker is currently working; false otherwise.
     */
    boolean isRunning();

    /** This method resets all the stats for the worker. */
    void resetStats();

    /**
     * This method returns the average time to retrieving a single full step of input from a worker.
     *
     * @return the total amount of time measured per single step of input accessed for handling.
     *
     * @see #resetAverageMessageWaitTime()
     */
    long getAverageMessageWaitTime();

    /**
     * This method resets the metric used to track the average amount of time spent pulling input off an input queue for
     * use by this worker.
     *
     * @see #getAverageMessageWaitTime()
     */
    void resetAverageMessageWaitTime();

    /**
     * This method returns the average time to performing single handle action per worker.
     *
     * @return the total amount of time measured per single step of input being processed.
     *
     * @see #resetAverageMessageHandlingTime()
     */
    long getAverageMessageHandlingTime();

    /**
     * This method resets the metric used to track the average amount of time spent doing service specific work on a
     * single step of information while using a particular service logic.
     *
     * @see #getAverageMessageHandlingTime()
     */
    void resetAverageMessageHandlingTime();

    /**
     * This method returns the total number of individual messages successfully handled by this worker.
     *
     * @return the total amount number of completed messages.
     */
    long getNumberOfMessagesHandled();

    /**
     * This method returns and then resets the metric used to track the overall number of completed messages for an
     * {@link InputWorker}.
     *
     * @return the total number of completed messages.
     */
    long getNumberOfMessagesHandledAndReset();

    /**
     * This method returns the first message handled depending on the active service logic.
     *
     * @return the time the first message was handled.
     */
    long getFirstMessageHandledTime();

    /**
     * This method returns the last message handled by depending on the active service logic.
     *
     * @return the time the last message was handled.
     */
    long getLastMessageHandledTime();
}
