package afrl.phoenix.framework.managers.input;

/**
 * The {@code InputManagerStats} interface defines all statistical metrics accessible through public methods for
 * {@link InputManager}s to use.
 */
public interface InputManagerStats {

    /**
     * This method resets all input manager statistics.
     */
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
     * use by various workers being used by this {@link InputManager}.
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
     * This method returns the total number of individual messages successfully handled by an {@link InputManager}.
     *
     * @return the total amount number of completed messages.
     */
    long getNumberOfMessagesHandled();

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
