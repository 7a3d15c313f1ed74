/*
 * Holds a fixed, ordered list of blocking queues ("bins"), each built by a queue factory with the
 * same capacity, and gives index-based access to them. Indexes run from 0 to the bin count minus
 * one, checked only by the list itself. A ReentrantLock is exposed through lock, unlock and
 * getLock, but none of this class's own methods take it, so callers must hold it around multi-step
 * work across bins.
 */
package afrl.phoenix.channel.priority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public final class BinGroup<E> {

	private final List<BlockingQueue<E>> bins;
	private final Integer numBins;
	private final Integer binCapacity;
	private final ReentrantLock lock;

	public static <E> BinGroup<E> create(BlockingQueueFactory<E> queueFactory, Integer numBins, Integer binCapacity,
																			 boolean fairThreadAccess) {
		return new BinGroup<>(queueFactory, numBins, binCapacity, fairThreadAccess);
	}

	public static <E> BinGroup<E> create(Integer numBins, Integer binCapacity,
																			 boolean fairThreadAccess) {
		return new BinGroup<E>(new LinkedBlockingQueueFactory<E>(), numBins, binCapacity, fairThreadAccess);
	}

	private BinGroup(BlockingQueueFactory<E> queueFactory, Integer numBins, Integer binCapacity,
                    boolean fairThreadAccess) {
		this.numBins     = numBins;
		this.binCapacity = binCapacity;
		// With fairness true, the lock grants access to the longest-waiting thread.
		lock = new ReentrantLock(fairThreadAccess);
		bins              = initializeBins(queueFactory);
	}

  private List<BlockingQueue<E>> initializeBins(BlockingQueueFactory<E> queueFactory) {
    final ArrayList<BlockingQueue<E>> bins = new ArrayList<>();
    for (int i = 0; i < numBins; i++) {
       bins.add(queueFactory.create(binCapacity));
    }
    return bins;
  }

    public BlockingQueue<E> get(int binIndex) {
        return bins.get(binIndex);
    }

    public void set(int binIndex, BlockingQueue<E> queue) {
        bins.set(binIndex, queue);
    }

    public E poll(int binIndex) {
        return bins.get(binIndex).poll();
    }
    
    /**
     * Afterwards both indexes refer to the same queue object, and the queue previously at "to" is
     * no longer reachable through this group.
     */
    public void moveBin(int from, int to) {
        bins.set(to, bins.get(from));
    }

    public Integer getBinCount() {
        return numBins;
    }
    
    @Override
   public String toString() {
       final StringBuilder builder = new StringBuilder("Bin:  ");
       // Column width follows the digit count of binCapacity, e.g. capacity 100 gives 2 extra
       // spaces, so bin 3 prints as "|3  |" and a size of 12 as "|12 |".
       final int largestPaddingAmount = String.valueOf(binCapacity).length() - 1;
       for (int i=numBins-1; i>=0; i--) {
          final int paddingAmount = String.valueOf(i).length() - 1;
          builder.append("|").append(i).append(getPadding(largestPaddingAmount - paddingAmount)).append("|   ");
       }
       builder.append("\n");
       
       // Measured after the newline, so the dash rule is one character longer than the header
       // text.
       final int totalLength = builder.length();
       for (int i=0; i < totalLength; i++) {
          builder.append("-");
       }
       builder.append("\nSize: ");
       for (int i=numBins-1; i>=0; i--) {
          final int size = bins.get(i).size();
          final int paddingAmount = String.valueOf(size).length() - 1;
          builder.append("|").append(size).append(getPadding(largestPaddingAmount - paddingAmount)).append("|   ");
       }
       builder.append("\n");
       return builder.toString();
    }
    
    /**
     * A zero or negative amount gives an empty string, so values wider than the column get no
     * padding.
     */
    private String getPadding(int paddingAmount) {
       final StringBuilder builder = new StringBuilder();
       for (int i=0; i<paddingAmount; i++) {
          builder.append(" ");
       }
       return builder.toString();
    }
   
    public ReentrantLock getLock() {
       return lock;
    }

    public void lock() {
       lock.lock();
    }

    public void unlock() {
       lock.unlock();
    }

}
