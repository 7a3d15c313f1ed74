package afrl.phoenix.channel.priority;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

public final class AbacabaSchedulingAlgorithm<E> implements BinnedSchedulingAlgorithm<E> {

   /**
    * Capped so that 1L << binCount stays positive. At 63 bins sequenceLength would be negative and
    * the counter would stick at 0.
    */
   public static final int MAX_BIN_COUNT = 62;

   private final BinGroup<E> binGroup;
   private final int maxBinIndex;
   private final long sequenceLength;
   private long sequence; // The Abacaba Sequence

   private int bumpSequence; // Counts calls toward the next periodic bump.
   private final int bumpPeriod; // bump period; no bumping if 0

   public AbacabaSchedulingAlgorithm(BinGroup<E> binGroup) {
      this(binGroup, 0);
   }

   public AbacabaSchedulingAlgorithm(BinGroup<E> binGroup, int bumpPeriod) {
      Objects.requireNonNull(binGroup, "Abacaba Scheduling Algorithm cannot operate on a NULL binGroup!");
      if (bumpPeriod < 0) {
         throw new IllegalArgumentException("Abacaba Scheduling Algorithm bumpPeriod cannot be negative!");
      }
      final int binCount = binGroup.getBinCount();
      if (binCount > MAX_BIN_COUNT) {
         throw new IllegalArgumentException("Abacaba Scheduling Algorithm cannot operate on more than " + MAX_BIN_COUNT +  " bins!");
      }
      this.binGroup   = binGroup;
      maxBinIndex    = binCount - 1;
      // Example: 3 bins gives length 8, so the counter runs 1..7 and then wraps to 0.
      sequenceLength = 1L << binCount;
      this.bumpPeriod = bumpPeriod;
      bumpSequence = 0;
   }

   @Override
   public E getNextAvailable() {
      final int nextBin = getNextBin();
      E item;
      // Lower-half picks search downward first and then upward. Upper-half picks do the reverse.
      // Either way every bin is tried, so null means all bins were empty when scanned.
      if (nextBin <= maxBinIndex / 2) {
         item = pollDown(nextBin);

         if (item == null) {
            item = pollUp(nextBin + 1);
         }
      } else {
         item = pollUp(nextBin);

         if (item == null) {
            item = pollDown(nextBin - 1);
         }
      }
      // The bump source is mirrored, so picking the top bin bumps from bin 0.
      handlePossibleBump(maxBinIndex - nextBin);
      return item;
   }

   private E pollUp(int nextBin) {
      for (int i = nextBin; i <= maxBinIndex; i++) {
         final E item = binGroup.poll(i);
         if (item != null) {
            return item;
         }
      }
      return null;
   }

   private E pollDown(int nextBin) {
      for (int i = nextBin; i >= 0; i--) {
         final E item = binGroup.poll(i);
         if (item != null) {
            return item;
         }
      }
      return null;
   }

   /**
    * Every bumpPeriod calls, move one item from the given bin up to the next higher bin.
    * Nothing happens to the rightmost (highest) bin.
    *
    * @param nextBin the index of the bin to bump from
    */
   private void handlePossibleBump(int nextBin) {
      if (bumpPeriod > 0) {
         // Counts 1..bumpPeriod-1 and then wraps to 0. A bump happens on each wrap, once every
         // bumpPeriod calls.
         bumpSequence = ++bumpSequence < bumpPeriod ? bumpSequence : 0;
         if (bumpSequence == 0 && nextBin < maxBinIndex) {
            bumpOne(nextBin);
         }
      }
   }

   /**
    * Move one item from the given bin to the next higher bin, if it fits.
    * @param binIndex the index of the bin to move from
    */
   private void bumpOne(int binIndex) {
      final BlockingQueue<E> fromBin = binGroup.get(binIndex);
      final BlockingQueue<E> toBin = binGroup.get(binIndex + 1);
      final E item = fromBin.peek();
      // The item leaves fromBin only after toBin accepts it, so a full target bin never loses an
      // item.
      if (item != null && toBin.offer(item)) {
         // If the offer to the toBin was successful, remove it from the fromBin
         fromBin.poll();
      }
   }

   /**
    * Using a variation of the Abacaba sequence, returns the
    * next bin to choose from.
    * The sequence counter is incremented by 1 on each call and wraps to 0
    * after 2^n - 1, where n is the number of bins.
    * NOTE: The highest bin is chosen 1/2 of the time, the next lower
    * bin 1/4 of the time, etc.
    *
    * @return the next bin to choose from
    */
   private int getNextBin() {
      sequence = ++sequence < sequenceLength ? sequence : 0;
      // Trailing zeros give a ruler pattern. For 3 bins, counters 1..7,0 pick bins
      // 2,1,2,0,2,1,2,2.
      return sequence == 0 ? maxBinIndex : maxBinIndex - Long.numberOfTrailingZeros(sequence);
   }

   public static final class Factory<E> implements BinnedSchedulingAlgorithm.Factory<E> {

      @Override
      public BinnedSchedulingAlgorithm<E> create(BinGroup<E> binGroup) {
         // Always builds with bumping disabled.
         return new AbacabaSchedulingAlgorithm<>(binGroup);
      }

   }
}
