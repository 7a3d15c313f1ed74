package afrl.phoenix.channel.priority;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The LinkedBlockingQueueFactory class is an implementation of
 * BlockingQueueFactory that returns LinkedBlockingQueue references.
 *
 * @param <E> type of element to create within queue
 */
public final class LinkedBlockingQueueFactory<E> implements BlockingQueueFactory<E>
{
    @Override
    public LinkedBlockingQueue<E> create(int maxSize)
    {
        // LinkedBlockingQueue throws IllegalArgumentException when maxSize is not positive.
        return new LinkedBlockingQueue<>(maxSize);
    }
}
