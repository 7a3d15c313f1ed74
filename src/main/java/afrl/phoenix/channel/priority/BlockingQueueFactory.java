package afrl.phoenix.channel.priority;

import java.util.concurrent.BlockingQueue;

/**
 * The BlockingQueueFactory interface controls the creation of the bins within
 * a {@link BinnedBlockingQueue}. Instead of referencing a concrete
 * class name in the BinnedBlockingQueue, rely on this class to perform
 * construction and the BinnedBlockingQueue should not care about the
 * what is in its bins.
 * 
 * 
 *
 * @param <E> the type of element within the bins
 */
public interface BlockingQueueFactory<E>
{
   /**
    * BinnedBlockingQueue waits on notFull whenever a bin's offer fails, so the returned queue's
    * capacity bounds each bin.
    */
   public BlockingQueue<E> create(int maxSize);
}
