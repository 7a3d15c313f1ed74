package afrl.phoenix.channel;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The interface to the concept of a generic receiving end of communication channel.
 * This is an abstract concept for various means of data reception by a Nimble Node.
 * 
 * @see afrl.phoenix.channel.Channel Channel.
 * @see afrl.phoenix.channel.OutputChannel OutputChannel.
 * @see afrl.phoenix.channel.AwaitingTerminus AwaitingTerminus.
 * @see afrl.phoenix.channel.NullChannel NullChannel.
 */
public interface InputChannel<E> extends Channel
{	
	/**
	 * Retrieves and removes the head of this channel, 
	 * or returns null if this channel is empty.
	 * 
	 * @return The head of this queue, or null if this queue is empty
	 * @throws InterruptedException if interrupted while waiting
	 */
	public E poll() throws InterruptedException;
	
	
	/**
	 * Retrieves and removes the head of this queue, 
	 * waiting up to the specified wait time if necessary for an element to become available.
	 *
	 * @param timeout how long to wait before giving up, in units of unit
	 * @param unit a TimeUnit determining how to interpret the timeout parameter
	 * @return The head of this queue, or null if the specified waiting time elapses before an element is available
	 * @throws InterruptedException if interrupted while waiting
	 */
	public E poll(long timeout, TimeUnit unit) throws InterruptedException;
	
	
	/**
	 * Retrieves and removes the head of this queue, waiting if necessary until an element becomes available.
	 * @return The head of this queue
	 * @throws InterruptedException if interrupted while waiting
	 */
	public E take() throws InterruptedException;
	
	
	/**
	 * Returns the queue's head, but does not remove it from the queue.
	 * 
	 * @return  An object that represents the current location of 
	 *          the channel's reader pointer in the receiving data
	 *          buffer.
	 */
	public E peek();
	
	
	/**
	 * Returns true if the channel contains no data.
	 *
	 * @return true if the channel contains no data
	 */
	public boolean isEmpty();
	
	
	/**
	 * Removes all of the data from the channel once the data is no longer needed.
	 */
	public boolean clear();
	
	
	/**
	 * Marks a <b>single</b> message as acknowledged. Implementations must
	 * ensure that this method will simply do nothing when an acknowledgement
	 * is not required or not supported.
	 * 
	 * @param uuid the message to acknowledge
	 */
	public void acknowledge(UUID uuid);
	
	
	/**
	 * Like {@link #acknowledge(UUID)} but allows acknowledgement of multiple
	 * objects at the same time. 
	 * 
	 * @param uuids one or more UUIDs to acknowledge
	 */
	public void acknowledge(Iterable<UUID> uuids);
}
