package afrl.phoenix.channel;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * AwaitingTerminus is an alternative to {@link afrl.
 * phoenix.channel.NullChannel}. The difference between the two classes 
 * is {@code AwaitingTerminus} provides methods that wait until a given
 * number of messages has arrived, for threads that are being directly
 * tested. {@link afrl.phoenix.channel.NullChannel NullChannel} is better
 * suited for production environments.<p>
 * 
 * Provides a safe means for testing channel communication and the
 * events occurring within/across the channel implementations.<p>
 * 
 * @param <E>  The object type that the {@code OutputChannel} is restricted to.
 * 
 * @see afrl.phoenix.channel.Channel Channel.
 * @see afrl.phoenix.channel.InputChannel InputChannel.
 * @see afrl.phoenix.channel.OutputChannel OutputChannel.
 * @see afrl.phoenix.channel.NullChannel NullChannel.
 */
public final class AwaitingTerminus<E> implements OutputChannel<E>
{
    /**
     * AtomicLong so concurrent producers never lose an increment. lastMessage is volatile so
     * waiting or reading threads see the newest reference.
     */
    private AtomicLong messageCount = new AtomicLong(0L);
    private volatile E lastMessage;
    
	/*============================*
	 * Overridden Object Methods  *
	 *============================*/
	
	
	@Override
	public String getID()
	{
		return "AwaitingTerminus";
	}

	
	/*==========================*
	 * Channel Methods          *
	 *==========================*/
	
	@Override
	public boolean isActive()
	{
		return true;
	}

	
	/*==========================*
	 * OutputChannel Methods    *
	 *==========================*/
		
	@Override 
	public boolean offer(final E e) 
	{
	    // lastMessage is written before the count is bumped. A thread that sees the count reach n
	    // therefore sees the message from the offer that made it n, or a later one.
	    this.lastMessage = e; 		     // keep reference to data
	    messageCount.getAndIncrement();  // increment the count
	    
		return true;  // simulate we are good with the offer
	}


	/**
	 * The timeout is ignored; this never waits and always reports success.
	 */
	@Override 
	public boolean offer(final E e, final long timeout, final TimeUnit unit)
	{ 
        this.lastMessage = e; 		     // keep reference to data
        messageCount.getAndIncrement();  // increment the count
        
        return true;  // simulate we are good with the offer
    }


	/**
	 * Never blocks and never throws, even though InterruptedException is declared.
	 */
	@Override 
	public void put(final E e) throws InterruptedException
	{
        this.lastMessage = e; 		     // keep reference to data
        messageCount.getAndIncrement();  // increment the count
    }


	@Override 
	public boolean addAll(final Collection<E> collection)
	{
	    // A null collection throws NullPointerException here, before the count changes.
	    for (E message : collection)
	    {
	        this.lastMessage = message;  // keep last reference to data
        }
        
	    // The count rises by the whole batch in one step, after the loop. An empty collection
	    // leaves both the count and lastMessage unchanged.
	    messageCount.getAndAdd(collection.size());  // increment the count
	    
		return true;  // simulate that we're done offering
	}
	
	
	/**
	 * Waits until {@code messageCount} number of messages has reached 
	 * this channel.  If the count has currently been met or exceeded, 
	 * this method will immediately return.
	 * 
	 * The wait yields the calling thread repeatedly and does not check
	 * the thread's interrupt status.
	 * 
	 * @param messageCount  The number of messages future calls to channel
	 * 	                    interface methods must achieve before this method
	 * 	                    will return.
	 * 
	 * @throws InterruptedException  Declared for callers; not thrown by this
	 *                               implementation.
	 */
	public void waitForMessageCount(final long messageCount) throws InterruptedException 
	{
	    // Wait for the future calls to achieve the provided count.
	    while (!isCountMet(messageCount))
	    {
	        // Yield this thread's execution slice.
	        Thread.yield(); 
	    }
	}

	
	/**
	 * Waits until {@code messageCount} number of messages has reached 
	 * this channel, or until the given timeout has elapsed.  If the count
	 * has currently been met or exceeded, this method will immediately
	 * return.
	 * 
	 * @param messageCount  The number of messages future calls to channel
	 *                      interface methods must achieve before this method
	 *                      will return.
	 * @param unit          The time unit of the {@code timeout} parameter.
	 * @param timeout       The maximum duration of time, in units specified by 
	 *                      {@code unit}, to wait for the {@code messageCount}
	 *                      to be reached.
	 */
    public void waitForMessageCount(final long messageCount, final TimeUnit unit, final int timeout)
    {
        // A zero or negative timeout still checks the count once and parks once before giving up.
        final long timeoutNanos = unit.toNanos(timeout);    // duration to wait.
        final long beginNanos = System.nanoTime();  		// starting point.
        // Example: a 5 MILLISECONDS timeout gives 5,000,000 ns, so the loop stops at the first
        // check at or after begin + 5,000,000. No exception signals the timeout; callers must
        // check getMessageCount().
        final long deadLineNanos = beginNanos + timeoutNanos; // when to quit.
        
        // Wait for the future calls to achieve the provided count.
        while (!isCountMet(messageCount))
        {
            // Park the thread for a nanosecond between checks.
            LockSupport.parkNanos(1L); 
            
            // Check to see if we need to stop waiting.
            if (System.nanoTime() >= deadLineNanos)
            {
                // The deadline has been reached (or exceeded) without getting
                // what we waited for.
                break;
            }
        }
    }
	
    
    /**
     * Returns the number of messages received since the channel was created.
     */
    public long getMessageCount()
    {
        return messageCount.get();
    }
    
    
    /**
     * @return  {@code lastMessage}, this channel's most recently enqueued 
     *          message, or {@code null} if no message has been received.
     */
    public E getLastMessage()
    {
        return this.lastMessage;
    }
    
	
	/*============================*
	 * Private Section            *
	 *============================*/
   
    /**
     * Checks to see if the current message count is greater or equal
     * to the provided {@code messageCount} and returns the result of
     * the comparison.
     * 
     * @param messageCount  The total number of messages this thread 
     *                      is waiting to be provided by a non-Blocked
     *                      producer thread (if any are forthcoming).
     * 
     * @return {@code true} if the current count is at least
     *         {@code messageCount}; otherwise, {@code false} is returned.
     * @see #waitForMessageCount(long)
     * @see #waitForMessageCount(long, TimeUnit, int)
     */
    private boolean isCountMet(long messageCount)
    {
        // A requested count of zero or less is always met, so both wait methods return at once.
        return (this.messageCount.get() >= messageCount);
    }
}
