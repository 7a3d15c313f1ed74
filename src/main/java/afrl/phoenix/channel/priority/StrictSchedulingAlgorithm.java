package afrl.phoenix.channel.priority;

import java.util.concurrent.BlockingQueue;

/**
 * The StrictSchedulingAlgorithm class implements a non-blocking strict priority
 * scheduling algorithm. Whenever an element is removed from the queue. The
 * class will check the highest priority level (the last bin) to see if there is
 * an element available. If so, the element will be removed and returned. If
 * not, the next highest bin (N-1) will be checked. This process will continue
 * down the bins until we either find an element to return or exhaust all bins.
 * 
 *
 * @param <E> the type of element in the bin group
 */
public final class StrictSchedulingAlgorithm<E> implements BinnedSchedulingAlgorithm<E>
{
   // Bin Group containing all the data
   private final BinGroup<E> binGroup;

   /**
    * Bins are fetched from the group on every call, so queues swapped in by aging are seen.
    */
   public StrictSchedulingAlgorithm(BinGroup<E> binGroup)
   {
      this.binGroup = binGroup;
   }

   @Override
   public E getNextAvailable()
   {
      // For each priority level, starting at the highest and working down
      for (int i = binGroup.getBinCount() - 1; i >= 0; --i)
      {
         // Get the queue bin for the current priority level
         BlockingQueue<E> bin = binGroup.get(i);
         // If the bin is not empty
         if (!bin.isEmpty())
         {
            // Get an item from the queue
            E item = bin.poll();
            // poll can still return null if another consumer emptied the bin after the isEmpty
            // check; the search then continues downward.
            if (item != null)
            {
               // Return the item if there was one
               return item;
            }
         }
      }
      // Null only when every bin was found empty during the scan.
      return null;
   }

   /**
    * This is an implementation of the Factory method specific to this scheduling algorithm.
    * 
    * @param <E> Type of element in the Bin Group
    */
   public static final class Factory<E> implements BinnedSchedulingAlgorithm.Factory<E>
   {
      @Override
      public BinnedSchedulingAlgorithm<E> create(BinGroup<E> binGroup)
      {
         return new StrictSchedulingAlgorithm<E>(binGroup);
      }
   }
}
