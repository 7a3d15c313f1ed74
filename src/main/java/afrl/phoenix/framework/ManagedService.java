package afrl.phoenix.framework;

import afrl.phoenix.framework.components.WorkerControls;

/**
 * A generic service that manages a {@link WorkerControls} while relying on a
 * {@link Service} to do execution. Additionally, this service is tracking and
 * hold statistics related to the service and whatever is under its management.
 * Some are expected to be shared for all inherited services, but things like
 * message latency can vary with the type of message being managed.
 *
 * @see Service
 * @see WorkerControls
 */
public interface ManagedService extends Service, WorkerControls
{

    /**
     * Metric keys whose string values equal their constant names, so a key read back from a stats
     * store names its constant directly. Every ManagedService shares these keys. Renaming a value
     * changes the key under which existing metrics are stored and found.
     */
    public static final String
            METRIC_SERVICE_MESSAGE_WAIT_TIME = "METRIC_SERVICE_MESSAGE_WAIT_TIME",
            METRIC_SERVICE_MESSAGE_HANDLING_TIME = "METRIC_SERVICE_MESSAGE_HANDLING_TIME",
            METRIC_SERVICE_MESSAGES_HANDLED = "METRIC_SERVICE_MESSAGES_HANDLED",
            METRIC_SERVICE_LAST_MESSAGE_AT_TIME = "METRIC_SERVICE_LAST_MESSAGE_AT_TIME",
            METRIC_SERVICE_FIRST_MESSAGE_AT_TIME = "METRIC_SERVICE_FIRST_MESSAGE_AT_TIME";

    /**
     * Get the average amount of time that messages spend waiting to be handled.
     * Worker threads dequeue PublishManagers then process the inner
     * information packet. The average calculation is based on how long that
     * information packet waited on the queue.
     *
     * @return Arithmetic mean of waiting time of dequeued messages.
     */
    public long getAverageMessageWaitTime();

    /**
     * Get the averaging amount of time messages take to be handled by workers.
     * Worker threads dequeue PublishManagers then process the inner
     * information packet. The average calculation is based on how long it takes
     * to fully process that information packet.
     *
     * @return Arithmetic mean of processing time of dequeued messages.
     */
    public long getAverageMessageHandlingTime();

    /**
     * Get the number of messages that have passed through the
     * {@link ManagedService}. This count includes messages that have already
     * been deliver by the service and any that are queued within the Service.
     *
     * @return Number of messages handles.
     */
    public long getNumberOfMessagesHandled();

    /**
     * Get the average number of messages per seconds that leave the
     * {@link ManagedService}.
     *
     * @return Arithmetic mean of messages per seconds.
     */
    public long getAverageServiceMessagesPerSecond();

    /**
     * Get the maximum observed messages per seconds that leave the
     * {@link ManagedService}.
     *
     * @return largest observed messages per seconds.
     */
    public long getMaximumServiceMessagesPerSecond();

    /**
     * Get the average size of messages waiting to be processed. Worker threads
     * dequeue PublishManagers from the queue. This information is based on how
     * many packets are waiting to be dequeue regardless of information in each
     * data payload of the messages on the queue.
     *
     * @return Arithmetic mean of number of messages on queue
     */
    public long getAverageInputChanelSize();

    /**
     * Resets the counters for messages and stats. The service components will
     * also be reset.
     */
    public void resetStats();
}
