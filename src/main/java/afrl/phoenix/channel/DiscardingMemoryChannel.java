package afrl.phoenix.channel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Message queue implementation for in memory information exchange. <p>
 * 
 * This implementation will make room in the underlying message queue 
 * should a client attempt to exceed the channel's initially defined 
 * capacity. In this case, the {@code DiscardingMemoryChannel} will 
 * discard the first (oldest) messages available and add a new message 
 * (or messages) to the channel.
 * 
 * @param <E>  The object type that this channel implementation is 
 *             restricted to.
 * 
 * @see afrl.phoenix.channel.Channel Channel.
 * @see afrl.phoenix.channel.InputChannel InputChannel.
 * @see afrl.phoenix.channel.OutputChannel OutputChannel.
 */
public final class DiscardingMemoryChannel<E> implements OutputChannel<E>,
													    InputChannel<E>,
													    Iterable<E>
{				
	private String uid;
	private BlockingQueue<E> q;
	/**
	 * Stays -1 only until the constructor assigns the real capacity.
	 */
	private int capacity = -1;
	

	/*============================*
	 * Constructors               *
	 *============================*/
	// Creates a channel with the given ID and fixed capacity.
	public DiscardingMemoryChannel(final String id, final int size)
	{
		Objects.requireNonNull(id, "DiscardingMemoryChannel UID not allowed to be NULL!");
		
		// Whitespace-only IDs are rejected as well as empty ones.
		if  (id.trim().isEmpty()) throw new IllegalArgumentException(
			"DiscardingMemoryChannel UID not allowed to be Empty!");
		
		this.uid = id;
		
		if (size < 1) throw new IllegalArgumentException(
			"DiscardingMemoryChannel not allowed a size less than 1!");
		
		this.q = new ArrayBlockingQueue<>(size);
		// The queue is new and empty, so this equals size. For example, size 4 gives 0 + 4 = 4.
		this.capacity = (this.q.size() + this.q.remainingCapacity());
	}

	
	/*============================*
	 * Overridden Object Methods  *
	 *============================*/
	
	@Override
	public String getID()
	{
		return this.uid;
	}
	
	
	@Override
	public String toString()
	{	
		return "[DiscardingMemoryChannel: " + this.uid + "  capacity: " + 
		  this.capacity + "  size: " + this.q.size() + ']';
	}
	
	

	/*============================*
	 * InputChannel Methods       *
	 *============================*/

	@Override
	public boolean isActive()
	{
		return true;
	}


	@Override 
	public E poll() 
	{
		return this.q.poll();  // retrieve next message
	}


	@Override 
	public E poll(final long timeout, final TimeUnit unit) throws InterruptedException
	{
		return this.q.poll(timeout, unit);  // retrieve next message with timeout
	}


	@Override 
	public E take() throws InterruptedException
	{
		return this.q.take();
	}


	@Override
	public E peek()
	{
		return this.q.peek();
	}


	@Override 
	public boolean isEmpty()
	{
		return this.q.isEmpty();
	}


	@Override 
	public boolean clear()
	{
		boolean success;
		
		try
		{
			// clear() on ArrayBlockingQueue does not throw UnsupportedOperationException, so in
			// practice this returns whether the queue is empty right afterwards.
			this.q.clear();	// clear the underlying data structure
			success = this.q.isEmpty();  // did we manage to clear it?
		}
		catch (UnsupportedOperationException e) 
		{ 
			success = false; 
		}
		
		return success;
	}


	@Override 
	public void acknowledge(final UUID uuid) 
	{
		/* An acknowledgement is an unsupported operation for DiscardingMemoryChannel. */
	}


	@Override public void acknowledge(final Iterable<UUID> uuids) 
	{
		/* An acknowledgement is an unsupported operation for DiscardingMemoryChannel. */
	}

	
	/*============================*
	 * OutputChannel Methods      *
	 *============================*/

	@Override 
	public boolean addAll(final Collection<E> c) throws InterruptedException
	{
		// A null collection throws NullPointerException.
		for (E element : c)
		{
			// Null elements are skipped because the underlying ArrayBlockingQueue rejects null
			// with NullPointerException.
			if (element != null) 
			{
				// offer here always ends by enqueuing, so the result is not checked.
				offer(element);  // add one item to the queue
			}
		}
		
		return true;
	}


	/**
	 * A null element throws NullPointerException from the underlying queue. Any other element is
	 * always accepted, possibly at the cost of older messages.
	 */
	@Override 
	public boolean offer(final E element) throws InterruptedException
	{
		// If the offer of new data cannot be satisfied by the underlying
		// queue then keep removing old data until the offer is satisfied.
		while(!this.q.offer(element))
		{
			// Drops the oldest message at the head. It loops because another producer may refill
			// the freed slot before the retry. Example: capacity 3 holding [a, b, c]; offering d
			// leaves [b, c, d].
			this.q.poll();
		}
		
		return true;  // we're done offering--successfully enqueued element.
	}


	@Override
	public void put(final E element) throws InterruptedException
	{
		// If the offer of new data cannot be satisfied by the underlying
		// queue then keep removing old data until the offer is satisfied.
		offer(element);  // ...this should always return true!
	}


	@Override
	public boolean offer(final E element, final long timeout, TimeUnit unit)
	 throws InterruptedException
	{
		// Try to offer new data within the designated amount of time; if
		// that fails, remove old data until the offer is satisfied.
		boolean success = this.q.offer(element, timeout, unit);
		
		if (!success)  // underlying queue wasn't able to take the new data.
		{
			// After the timed wait fails, the element is forced in by discarding old data, so this
			// method only returns true.
			success = offer(element);
		}
		
		return success;
	}


	@Override
	public Iterator<E> iterator()
	{
		// The iterator is the queue's own weakly consistent one. It does not throw on concurrent
		// changes, and remove() affects the channel.
		return this.q.iterator();
	}

	
	public int getChannelCapacity() { return this.capacity; }
}
