/*
 * Adapts a BlockingQueue into a named channel that both accepts and hands out items, sampling the
 * queue's size for statistics. Each enqueue or dequeue call delegates to the queue and then
 * records the resulting size in a synchronized summary. The one exception is clear, which records
 * the size before emptying. getChannelStatistics combines those samples with the current capacity
 * and size into a copied, read-only map, and resetStats discards the samples. Acknowledgement does
 * nothing and the channel always reports itself active.
 */
package afrl.phoenix.channel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;

/**
 * A wrapper for an instance of the java.util.concurrent.BlockingQueue interface.
 * 
 * @param <E> <E> The channel item object type, I.e., MemoryChannel<messageType>
 */
public final class MemoryChannel<E> implements OutputChannel<E>, InputChannel<E>, InstrumentedChannel, Iterable<E> {

   private BlockingQueue<E> q;
   private String uid;
   private final SynchronizedSummaryStatistics queueSizeStats;
   /**
    * Fixed at construction as size plus remaining capacity, e.g. an ArrayBlockingQueue of 10
    * already holding 3 items gives 3 + 7 = 10.
    */
   private int capacity = -1;
   /**
    * Scratch map refilled on every statistics call; callers only receive a copy of it.
    */
   private final Map<String, Integer> channelStats;
   
   /**
	 * Assign default values for member variables.
	 */
	{
      queueSizeStats = new SynchronizedSummaryStatistics();
      channelStats   = new HashMap<>();
	}

   public MemoryChannel(String id, int size) {
      setValidUidAndQueue(id, new ArrayBlockingQueue<E>(size));
   }

   public MemoryChannel(String id, BlockingQueue<E> blockingQueue) {
      setValidUidAndQueue(id, blockingQueue);
   }
   
   /**
    * The id is trimmed before the empty check, so an id made only of spaces is rejected.
    */
   private void setValidUidAndQueue(String uid, BlockingQueue<E> q) {
      this.uid = Objects.requireNonNull(uid, "MemoryChannel's UID not allowed to be NULL!").trim();
      if (this.uid.isEmpty()) {
         throw new IllegalArgumentException("MemoryChannel's UID not allowed to be Empty!");
      }
      this.q   = Objects.requireNonNull(q, "MemoryChannel's BlockingQueue not allowed to be NULL!");
      capacity = this.q.size() + this.q.remainingCapacity();
   }
   
   @Override
   public String getID() {
      return uid;
   }

   @Override
   public boolean isActive() {
      return true;
   }

   @Override
   public E poll() {
      final E o = q.poll();
      queueSizeStats.addValue(q.size());
      return o;
   }

   @Override
   public E peek() {
      return q.peek();
   }

   @Override
   public boolean isEmpty() {
      return q.isEmpty();
   }

   /**
    * Null items are skipped rather than queued. put blocks while the queue is full, so an
    * interrupt part way through leaves the earlier items enqueued. Returns true whenever the loop
    * finishes.
    */
   @Override
   public boolean addAll(Collection<E> c) throws InterruptedException {
      for (E e : c) {
        // NOTE: BlockingQueue does not allow nulls, producing NullPointerException.
        if (e != null) {
           q.put(e);
           queueSizeStats.addValue(q.size());
        }
      }
      return true;
   }

   @Override
   public boolean clear() {
      // Samples the size before emptying, so the level reached just before a clear still counts
      // toward the mean and maximum.
      queueSizeStats.addValue(q.size());
      boolean success;
      try {
         q.clear();
         // Success is judged by emptiness right after clearing, so an item added by another thread
         // in between yields false.
         success = q.isEmpty();
      } catch (UnsupportedOperationException e) {
         success = false;
      }
      return success;
   }

   @Override
   public boolean offer(E e) throws InterruptedException {
      boolean success = q.offer(e);
      queueSizeStats.addValue(q.size());
      return success;
   }

   @Override
   public void put(E e) throws InterruptedException {
      q.put(e);
      queueSizeStats.addValue(q.size());
   }

   @Override
   public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
      boolean success = q.offer(e, timeout, unit);
      queueSizeStats.addValue(q.size());
      return success;
   }

   @Override
   public E take() throws InterruptedException {
      final E o = q.take();
      queueSizeStats.addValue(q.size());
      return o;
   }

   @Override
   public E poll(long timeout, TimeUnit unit) throws InterruptedException {
      final E o = q.poll(timeout, unit);
      queueSizeStats.addValue(q.size());
      return o;
   }

   @Override
   public void acknowledge(UUID uuid) {
      // Nothing to do.
   }
   
   @Override
   public void acknowledge(Iterable<UUID> uuids) {
      // Nothing to do.
   }

    @Override
    public void resetStats() {
        queueSizeStats.clear();
    }

    @Override
    public int size() { return q.size(); }

    public int getChannelCapacity() { return capacity; }

    @Override
    public synchronized Map<String, Integer> getChannelStatistics() {
        channelStats.put(InstrumentedChannel.METRIC_AVERAGE_CHANNEL_SIZE,       (int) queueSizeStats.getMean());
        channelStats.put(InstrumentedChannel.METRIC_MAXIMUM_CHANNEL_SIZE,       (int) queueSizeStats.getMax());
        channelStats.put(InstrumentedChannel.METRIC_CHANNEL_CAPACITY,           capacity);
        channelStats.put(InstrumentedChannel.METRIC_CHANNEL_CAPACITY_REMAINING, q.remainingCapacity());
        channelStats.put(InstrumentedChannel.METRIC_CHANNEL_SIZE,               q.size());
        return Collections.unmodifiableMap(new HashMap<>(channelStats));
    }

    @Override
    public String toString() {
        return "[MemoryChannel: " + uid + "  capacity: " + capacity + "  size: " + q.size() + ']';
    }

	@Override
	public Iterator<E> iterator() {
		// The wrapper makes removal through the iterator throw UnsupportedOperationException
		// instead of changing the queue.
		Collection<E> unmodifiable = Collections.unmodifiableCollection(q);
		return unmodifiable.iterator();
	}

}
