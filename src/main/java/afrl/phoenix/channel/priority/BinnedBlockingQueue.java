package afrl.phoenix.channel.priority;

import afrl.phoenix.core.PrioritizedElement;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.priority.PriorityRange;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The BinnedBlockingQueue class implements a priority queue with a given number
 * of bins. Higher priority bins are filled by higher priority elements.
 * 
 *
 * @param <M> A type of Message that this queue may hold
 */
public final class BinnedBlockingQueue<M extends Message> extends AbstractQueue<InformationPacket<M>> implements BlockingQueue<InformationPacket<M>>
{
    /**
     * Packet attributes use these keys: the per-match keys are this base plus 0, 1, 2 and so on,
     * and the COUNT key records how many such keys were written.
     */
    private static final String REPLACEMENT_PREDICATE_KEY_BASE = "REPLACEMENT_PREDICATE_";
    private static final String REPLACEMENT_PREDICATE_COUNT = REPLACEMENT_PREDICATE_KEY_BASE + "COUNT";

    /**
     * The total capacity reported by remainingCapacity is numBins times binCapacity.
     */
    private int numBins; // Bins are labeled 0 to numBins - 1.
    private final BinGroup<InformationPacket<M>> binGroup;
    /**
     * Changed only while the lock is held, but isEmpty and size read it without the lock.
     */
    private AtomicInteger totalAvailable = new AtomicInteger(0);

    /**
     * The lock comes from the bin group, so the conditions below wait on the same lock the bin
     * group hands out.
     */
    private final ReentrantLock lock;
    private final Condition notEmpty;
    private final Condition notFull;
    private int binCapacity;
    private final BinnedSchedulingAlgorithm<InformationPacket<M>> schedulingAlg;

    /**
     * Each predicate has one wrapper that holds at most one pending replacement. The array gives
     * each predicate the position number that is stored in the packets.
     */
    private Map<ReplacementPredicate<InformationPacket<M>>, ElementWrapper<InformationPacket<M>>> replacementPredicateMap;
    private ReplacementPredicate<InformationPacket<M>>[] replacementPredicateIndex;

    /**
     * Constructor that specifies the range of possible priorities, which
     * determines how many individual bins should be created.
     * 
     * @param priorityRange the range of priorities that this queue will deal
     *            with
     * @param binCapacity the maximum capacity of a single bin
     * @param schedulingAlgFactory the BinnedSchedulingAlgorithm Factory
     *            instance to use
     * @param queueFactory provides BlockingQueue instances used for the queuing
     *            algorithm
     * @param fairThreadAccess true for fair thread blocking on empty queue,
     *            false otherwise
     * @param replacementPredicates a collection of replacement predicates that
     *            will test for replacement ingress data
     */
    public BinnedBlockingQueue(PriorityRange priorityRange,
        int binCapacity,
        BinnedSchedulingAlgorithm.Factory<InformationPacket<M>> schedulingAlgFactory,
        BlockingQueueFactory<InformationPacket<M>> queueFactory,
        Collection<ReplacementPredicate<InformationPacket<M>>> replacementPredicates,
        boolean fairThreadAccess)
    {
        // One bin per discrete priority value; intValue truncates a count that does not fit in an
        // int.
        this(priorityRange.getDiscreteValueCount().intValue(), binCapacity, schedulingAlgFactory, queueFactory, replacementPredicates, fairThreadAccess);
    }

    /**
     * Constructor that specifies how many individual bins should be created.
     * 
     * @param numBins the total number of priority levels / bins that will be
     *            created
     * @param binCapacity the maximum capacity of a single bin
     * @param schedulingAlgFactory the BinnedSchedulingAlgorithm Factory
     *            instance to use
     * @param queueFactory provides BlockingQueue instances used for the queuing
     *            algorithm
     * @param replacementPredicates a collection of replacement predicates that
     *            will test for replacement ingress data
     * @param fairThreadAccess true for fair thread blocking on empty queue,
     *            false otherwise
     */
    public BinnedBlockingQueue(int numBins,
        int binCapacity,
        BinnedSchedulingAlgorithm.Factory<InformationPacket<M>> schedulingAlgFactory,
        BlockingQueueFactory<InformationPacket<M>> queueFactory,
        Collection<ReplacementPredicate<InformationPacket<M>>> replacementPredicates,
        boolean fairThreadAccess)
    {
       this.numBins = numBins;
       this.binCapacity = binCapacity;
       // The bins must exist before the scheduler, because the scheduling factory receives the
       // finished group.
       binGroup = BinGroup.create(queueFactory, numBins, binCapacity, fairThreadAccess);
       schedulingAlg = schedulingAlgFactory.create(binGroup);
       lock = binGroup.getLock();
       notEmpty = lock.newCondition();
       notFull = lock.newCondition();

       int i = 0;

       // A null collection behaves like an empty one: every packet goes straight to its bin.
       if (replacementPredicates != null)
       {
          replacementPredicateMap = new ConcurrentHashMap<ReplacementPredicate<InformationPacket<M>>, ElementWrapper<InformationPacket<M>>>();
          // Positions follow the collection's iteration order. A predicate listed twice gets two
          // positions but shares one wrapper, because the later put replaces the earlier one.
          replacementPredicateIndex = new ReplacementPredicate[replacementPredicates.size()];
          for (ReplacementPredicate<InformationPacket<M>> predicate : replacementPredicates)
          {
             replacementPredicateMap.put(predicate, new ElementWrapper<InformationPacket<M>>());
             replacementPredicateIndex[i++] = predicate;
          }
       }
       else
       {
          // No lookups happen with an empty index array, so an immutable map is enough.
          replacementPredicateMap = Collections.emptyMap();
          replacementPredicateIndex = new ReplacementPredicate[0];
       }
    }

    /**
     * Constructor that specifies how many individual bins should be created.
     * 
     * @param numBins the total number of priority levels / bins that will be
     *            created
     * @param binCapacity the maximum capacity of a single bin
     * @param schedulingAlgFactory the BinnedSchedulingAlgorithm Factory
     *            instance to use
     * @param replacementPredicates a collection of replacement predicates that
     *            will test for replacement ingress data
     */
    public BinnedBlockingQueue(int numBins,
        int binCapacity,
        BinnedSchedulingAlgorithm.Factory<InformationPacket<M>> schedulingAlgFactory,
        Collection<ReplacementPredicate<InformationPacket<M>>> replacementPredicates)
    {
       this(numBins, binCapacity, schedulingAlgFactory, new LinkedBlockingQueueFactory<InformationPacket<M>>(), replacementPredicates, false);
    }

    /**
     * Constructor that specifies how many individual bins should be created.
     * 
     * @param numBins the total number of priority levels / bins that will be
     *            created
     * @param binCapacity the maximum capacity of a single bin
     * @param schedulingAlgFactory the BinnedSchedulingAlgorithm Factory
     *            instance to use
     */
    public BinnedBlockingQueue(int numBins,
        int binCapacity,
        BinnedSchedulingAlgorithm.Factory<InformationPacket<M>> schedulingAlgFactory)
    {
       this(numBins, binCapacity, schedulingAlgFactory, new LinkedBlockingQueueFactory<InformationPacket<M>>(), Collections.<ReplacementPredicate<InformationPacket<M>>> emptyList(), false);
    }

    /**
     * <p>
     * Check against the defined replacement predicates. Every matching
     * predicate stores this element as its replacement. Returns true only if
     * none of the matching predicates already held an element, otherwise
     * returns false.
     * </p>
     * 
     * <p>
     * Also modifies the {@link InformationPacket} to have the number of
     * predicates it matched against and the indices of the predicates saved
     * within the Information object.
     * </p>
     * 
     * @param e an {@link InformationPacket} to check replacement predicates
     *            against.
     * @return true if no data was replaced upon ingress false otherwise.
     */
    private boolean doIngressReplacementProcessing(InformationPacket<M> e)
    {
        // Becomes false as soon as any matching predicate already has a pending element. Every
        // matching slot is still updated, so the newest packet is pending in all of them.
        boolean result = true;
        int count = 0;
        for (int i = 0; i < replacementPredicateIndex.length; i++)
        {
            ReplacementPredicate<InformationPacket<M>> pred = replacementPredicateIndex[i];
            if (pred.accepts(e))
            {
                ElementWrapper<InformationPacket<M>> wrapper = replacementPredicateMap.get(pred);
                result = result && (wrapper.getElement() == null);
                // Example: if predicates 0 and 2 match, the attributes become base0 = 0, base1 = 2
                // and COUNT = 2.
                e.getInformation().setAttribute(REPLACEMENT_PREDICATE_KEY_BASE + count++, i);
                wrapper.setElement(e);
            }
        }

        e.getInformation().setAttribute(REPLACEMENT_PREDICATE_COUNT, count);

        return result;
    }

    /**
     * Releases the pending replacement slots that an ingress packet took
     * when it could not be queued after all.
     * 
     * @param e the {@link InformationPacket} that was not queued.
     */
    private void undoIngressReplacementProcessing(InformationPacket<M> e)
    {
        // This is reached only after ingress returned true, so every slot this packet took was
        // empty before. Clearing the slots it holds restores the earlier state.
        for (ElementWrapper<InformationPacket<M>> wrapper : replacementPredicateMap.values())
        {
            if (wrapper.getElement() == e)
                wrapper.setElement(null);
        }
    }

    /**
     * <p>
     * Check against the predicates that matched the ingress packet.
     * If at least one matches, and there was a non-null replacement value
     * then take it and return it, otherwise return the given element.
     * </p>
     * 
     * @param e an {@link InformationPacket} to check replacement predicates
     *            against.
     *@return the InformationPacket to send out.  There may have been a replacement or not.
     */
    private InformationPacket<M> doEgressReplacementProcessing(InformationPacket<M> e)
    {
        // Packets that carry no COUNT attribute are delivered unchanged.
        Long count = (Long) e.getAttribute(REPLACEMENT_PREDICATE_COUNT);

        if (count == null)
        {
            return e;
        }

        // The first matched predicate that has a pending packet wins, and the remaining attributes
        // stay on e.
        for (int i = 0; i < count; i++)
        {
            Long index = (Long) e.getAttribute(REPLACEMENT_PREDICATE_KEY_BASE + i);
            ElementWrapper<InformationPacket<M>> wrapper = replacementPredicateMap.get(replacementPredicateIndex[index.intValue()]);
            if (wrapper.getElement() != null)
            {
                // take the replacement and return it
                InformationPacket<M> replacement = wrapper.getElement();
                // The pending packet may be e itself when nothing newer matched. Clearing the slot
                // lets the next matching packet be queued instead of absorbed.
                wrapper.setElement(null);
                return replacement;
            }
            // Attributes for predicates with nothing pending are removed as the loop passes them.
            e.getInformation().removeAttribute(REPLACEMENT_PREDICATE_KEY_BASE + i);
        }

        // only if no replacements were provided should it remove the count
        // otherwise the other replacements after this one that were provided
        // and never removed later on egress will stay in their queue.
        e.getInformation().removeAttribute(REPLACEMENT_PREDICATE_COUNT);

        return e;
    }

    /**
     * Attempts to add all of the elements in the specified collection to this
     * queue.
     * 
     * @param c the collection to be added
     */
    @Override
    public boolean addAll(Collection<? extends InformationPacket<M>> c)
    {
        // offer does the replacement processing of each element
        return super.addAll(c);
    }

    /**
     * Retrieves but does not remove the head of this queue, or returns null if
     * this queue is empty.
     * 
     * @return the head of this queue null if empty
     */
    @Override
    public InformationPacket<M> peek()
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // If everything is empty
            if (totalAvailable.get() == 0)
            {
                return null;
            }
            // Return the first non-empty queue.
            else
            {
                // Scans from the highest bin down without consulting the scheduling algorithm or
                // the replacement slots.
                for (int i = numBins - 1; i >= 0; --i)
                {
                    BlockingQueue<InformationPacket<M>> bin = binGroup.get(i);
                    if (!bin.isEmpty())
                        return bin.peek();
                }
            }
        }
        finally
        {
            lock.unlock();
        }
        // If we get here it means there is an error somewhere else.
        return null;
    }

    /**
     * Direct access to the schedulingAlg
     * 
     * @return the item with the highest priority.
     */
    private InformationPacket<M> getNextAvailable()
    {
        // Callers must hold the lock. Replacement runs after a bin slot is freed, so the packet
        // returned may not be the one removed.
        InformationPacket<M> item = schedulingAlg.getNextAvailable();
        // If there is an item
        if (item != null)
        {
            totalAvailable.decrementAndGet();
            notFull.signalAll();
            return doEgressReplacementProcessing(item);
        }
        else
            return null;
    }

    /**
     * Retrieves and removes the head of this queue, or returns null if this
     * queue is empty.
     * 
     * @return the element with the highest priority
     */
    @Override
    public InformationPacket<M> poll()
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Checking the counter first skips the scheduler call when nothing is held.
            return (totalAvailable.get() != 0) ? getNextAvailable() : null;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean isEmpty()
    {
        // Read without the lock, so the answer may already be stale when it is used.
        return totalAvailable.get() == 0;
    }

    /**
     * This method returns an empty Iterator because we don't allow access into a
     * bin to look at it's elements.
     */
    @Override
    public Iterator<InformationPacket<M>> iterator()
    {
        // AbstractQueue methods built on the iterator, such as contains and toArray, therefore see
        // no elements.
        return Collections.emptyIterator();
    }

    /**
     * Returns the total number of elements in all bins.
     */
    @Override
    public int size()
    {
        return totalAvailable.get();
    }

    /**
     * Returns the number of elements in a priority bin.
     * 
     * @param priority the priority bin index to check
     * @return the size of the specified priority level
     */
    public int size(int priority)
    {
        // priority must be a bin index in 0 to numBins - 1.
        return binGroup.get(priority).size();
    }

    /**
     * Removes all available elements from this queue and adds them to the
     * given collection. This operation may be more efficient than repeatedly
     * polling this queue. A failure encountered while attempting to add
     * elements to collection may result in elements being in neither, either
     * or both collections when the associated exception is thrown. Attempts
     * to drain a queue to itself result in IllegalArgumentException.
     * 
     * @param c the collection to transfer elements into
     * @return the number of elements transferred
     */
    @Override
    public int drainTo(Collection<? super InformationPacket<M>> c)
    {
        if (Objects.requireNonNull(c, "Collection cannot be NULL!") == this)
            throw new IllegalArgumentException();

        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            int n = 0;
            InformationPacket<M> item;
            // Each packet passes egress replacement processing, so the collection receives
            // replacements where they are pending.
            while ((item = getNextAvailable()) != null)
            {
                c.add(item);
                ++n;
            }
            return n;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Removes at most the given number of available elements from this queue
     * and adds them to the given collection. A failure encountered while
     * attempting to add elements to collection may result in elements being in
     * neither, either or both collections when the associated exception is
     * thrown. Attempts to drain a queue to itself result in
     * IllegalArgumentException.
     * 
     * @param c the collection to transfer elements into
     * @param maxElements the maximum number of elements to transfer
     * @return the number of elements transferred
     */
    @Override
    public int drainTo(Collection<? super InformationPacket<M>> c, int maxElements)
    {
        if (Objects.requireNonNull(c, "Collection cannot be NULL!") == this)
            throw new IllegalArgumentException();

        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            int n = 0;
            InformationPacket<M> item;
            // A maxElements of zero or less transfers nothing and returns 0.
            while (n < maxElements)
            {
                if ((item = getNextAvailable()) != null)
                {
                    c.add(item);
                }
                else
                {
                    break;
                }
                if (++n == maxElements)
                {
                    break;
                }
            }
            return n;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Inserts the specified element into this queue if there is space
     * available in its priority bin, without waiting.
     * 
     * @param e the element to add
     * @return true if successful, or false if no space is available
     */
    @Override
    public boolean offer(InformationPacket<M> e)
    {
        Objects.requireNonNull(e, "InformationPacket cannot be NULL!");

        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // A packet absorbed by an occupied replacement slot counts as accepted but is not
            // queued; it is delivered in place of the earlier packet.
            if (!doIngressReplacementProcessing(e))
                return true;

            // The bin is chosen by the packet's priority, which must be a valid bin index.
            boolean success = binGroup.get(e.getPriority()).offer(e);
            if (success)
            {
                totalAvailable.incrementAndGet();
                notEmpty.signalAll();
            }
            else
            {
                // Without this, a later matching packet would be absorbed into a slot whose packet
                // never entered a bin.
                undoIngressReplacementProcessing(e);
            }
            return success;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Inserts the specified element into this queue, waiting up to the
     * specified wait time if necessary for space to become available.
     * 
     * @param e the element to add
     * @param timeout how long to wait before giving up, in units of unit
     * @param unit a TimeUnit determining how to interpret the timeout
     * @return true if successful, or false if the specified waiting time
     *         elapses before space is available
     */
    @Override
    public boolean offer(InformationPacket<M> e, long timeout, TimeUnit unit) throws InterruptedException
    {
        Objects.requireNonNull(e, "InformationPacket cannot be NULL!");

        // awaitNanos returns the time remaining, so wakeups before the deadline do not extend the
        // total wait.
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try
        {
            // An absorbed packet returns at once, without waiting for room in its bin.
            if (!doIngressReplacementProcessing(e))
                return true;

            // wait for room in the bin, releasing the lock for the consumers
            while (!binGroup.get(e.getPriority()).offer(e))
            {
                if (nanos <= 0)
                {
                    // The slots are released before reporting failure.
                    undoIngressReplacementProcessing(e);
                    return false;
                }
                nanos = notFull.awaitNanos(nanos);
            }
            totalAvailable.incrementAndGet();
            notEmpty.signalAll();
            return true;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Retrieves and removes the head of this queue, waiting up to the
     * specified wait time if necessary for an element to become available.
     * 
     * @param timeout how long to wait before giving up, in units of unit
     * @param unit a TimeUnit determining how to interpret the timeout
     * @return the element with the highest priority
     * @throws InterruptedException if interrupted while waiting.
     */
    @Override
    public InformationPacket<M> poll(long timeout, TimeUnit unit) throws InterruptedException
    {
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try
        {
            while (totalAvailable.get() == 0)
            {
                if (nanos <= 0)
                    return null;
                // Blocking while waiting for something to become available
                try
                {
                    nanos = notEmpty.awaitNanos(nanos);
                }
                catch (InterruptedException ie)
                {
                    notEmpty.signal(); // propagate to non-interrupted thread
                    throw ie;
                }
            }
            return getNextAvailable();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Inserts the specified element into this queue, waiting if necessary for
     * space to become available.
     * 
     * @param e the element to add
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    public void put(InformationPacket<M> e) throws InterruptedException
    {
        Objects.requireNonNull(e, "InformationPacket cannot be NULL!");

        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try
        {
            // An absorbed packet returns without waiting for room.
            if (!doIngressReplacementProcessing(e))
                return;

            // wait for room in the bin, releasing the lock for the consumers
            while (!binGroup.get(e.getPriority()).offer(e))
                notFull.await();
            totalAvailable.incrementAndGet();
            notEmpty.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity()
    {
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            // Example: 4 bins of 10 holding 7 gives 33. A single bin may still be full, so a put
            // at that priority can block.
            return binCapacity * numBins - totalAvailable.get();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean remove(Object o)
    {
        // We assume prioritized elements
        if (!(o instanceof PrioritizedElement))
            return false;

        boolean removed = false;
        ReentrantLock lock = this.lock;
        lock.lock();
        try
        {
            PrioritizedElement pe = (PrioritizedElement) o;
            // Only the bin matching the element's priority is searched.
            removed = binGroup.get(pe.getPriority()).remove(o);
            if (removed)
            {
                totalAvailable.decrementAndGet();
                notFull.signalAll();
            }
        }
        finally
        {
            lock.unlock();
        }
        return removed;
    }

    /**
     * The method blocks until something is in a queue. If this thread is
     * interrupted it will throw an Exception.
     * 
     * @throws InterruptedException if interrupted while waiting
     * 
     */
    @Override
    public InformationPacket<M> take() throws InterruptedException
    {
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try
        {
            try
            {
                while (totalAvailable.get() == 0)
                    notEmpty.await(); // Blocking while waiting for something to
                                      // become available
            }
            catch (InterruptedException ie)
            {
                notEmpty.signal(); // propagate to non-interrupted thread
                throw ie;
            }
            // The loop guarantees the counter is non-zero here.
            return getNextAvailable();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public String toString()
    {
        return binGroup.toString();
    }

    /**
     * Holds the single pending replacement element of one
     * ReplacementPredicate. The replacementPredicateIndex array maps the
     * indices stored within an {@link InformationPacket} to the predicates,
     * and the predicate is the key used to find its ElementWrapper.
     *
     * @param <T> the type of the held element
     */
    private class ElementWrapper<T>
    {
        /**
         * Read and written only while the queue lock is held.
         */
        private T element;

        public T getElement()
        {
            return element;
        }

        public void setElement(T element)
        {
            this.element = element;
        }

    }
}
