package afrl.phoenix.channel.priority;

/**
 * The BinnedSchedulingAlgorithm interface controls the method for removing
 * elements from a bin group. Whenever the {@link BinnedBlockingQueue} needs to
 * remove an element it will call this interface. If the removed value is still
 * meant to be in the queue, it will still be managed by the
 * {@link BinnedBlockingQueue} and have metrics adjusted and other replacement
 * predicates tested. If the removed element is not to be part of the queue, it
 * must be tracked by whatever generated the implementation of this interface
 * until the receiver of the element pushes it back into the
 * {@link BinnedBlockingQueue}. Elements that are returned by the
 * {@link BinnedSchedulingAlgorithm} must not be references currently inside of
 * the queue.
 * 
 * 
 *
 * @param <E> the type of element within the bins
 */
public interface BinnedSchedulingAlgorithm<E>
{
   /**
    * Retrieves and removes the next available item of highest priority. Must take into
    * account the number of elements available in individual lists.
    *
    * @return the first non-null Object in an order determined by the scheduling algorithm,
    *         or null if no element is available
    */
   public E getNextAvailable();
   
   /**
    * This interface provides the means necessary to construct a scheduling algorithm.
    * 
    * @param <E> the type of element in the bin group
    */
   public static interface Factory<E>
   {
      /**
       * Create a scheduling algorithm based on the given parameters.
       * 
       * @param binGroup the bin group that  hold the elements to schedule.
       * @return the schedule algorithm
       */
      public BinnedSchedulingAlgorithm<E> create(BinGroup<E> binGroup);
   }
}
