package afrl.phoenix.channel;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Producer side of a channel. offer(e) returns false instead of waiting when no space is free.
 * offer with a timeout waits up to that limit. put waits without limit. How addAll treats nulls
 * and partial failure is left to each implementation.
 */
public interface OutputChannel<E> extends Channel {
   /**
    * Puts an item in the channel.
    * 
    * @param e is the item to enqueue
    * @return true if the specified element was added to the channel, false otherwise
    * @throws InterruptedException Thread was interrupted while waiting on the channel
    */
   boolean offer(E e) throws InterruptedException;

   /**
    * Inserts the specified element into the Channel, waiting up to the specified wait time
    * if necessary for space to become available.
    * 
    * @param e is the item to add
    * @param timeout how long to wait for available output space before timing out.
    * @param unit is the unit of measure to use for the timeout parameter.
    * 
    * @return true if successfully enqueued element, false if there was no channel space available within the specified wait time.
    * @throws InterruptedException Thread was interrupted waiting for channel space to become available.
    */
   boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException;

   /**
    * Inserts the specified element into the Channel, waiting for space to become available.
    * 
    * @param e the element to add
    * @throws InterruptedException if interrupted while waiting
    */
   void put(E e) throws InterruptedException;

   /**
    * Inserts all elements from the specified collection into the Channel.
    * 
    * @param c is the collection containing elements to be added to the channel.
    * @return true if all elements were successfully added, or false if the operation failed.
    * @throws InterruptedException if interrupted while waiting.
    */
   boolean addAll(Collection<E> c) throws InterruptedException;

}
