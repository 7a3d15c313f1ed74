package afrl.phoenix.channel.priority;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

/**
 * The WeightedFairSchedulingAlgorithm class implements a weighted fair
 * scheduling algorithm. Whenever an element is removed from the queue, a
 * starting bin is chosen at random according to the bin weights, and the bins
 * are checked from that bin down to the lowest. If no element was found, all
 * bins are checked from the highest priority level (the last bin) down until
 * we either find an element to return or exhaust all bins.
 * 
 *
 * @param <E> the type of element in the bin group
 */
public final class WeightedFairSchedulingAlgorithm<E> implements BinnedSchedulingAlgorithm<E>
{
    private final BinGroup<E> binGroup;
    private final double[] binWeights;
    /**
     * Seeded from the clock, so the sequence of start bins differs between runs.
     */
    private final Random random = new Random(System.currentTimeMillis());

    /**
     * @param binGroup the bin group that holds the elements to schedule
     * @param binWeights one weight per bin, used to choose the starting bin
     */
    public WeightedFairSchedulingAlgorithm(BinGroup<E> binGroup, double[] binWeights)
    {
        if (binWeights.length != binGroup.getBinCount())
        {
            throw new IllegalArgumentException("The number of weights provided to the weighted fair scheduler (" + binWeights.length + ") does not equal the number of bins in the bin group (" + binGroup.getBinCount() + ").");
        }
        // Copied so later changes to the caller's array do not alter the weighting.
        this.binWeights = Arrays.copyOf(binWeights, binWeights.length);
        this.binGroup = binGroup;
    }

    @Override
    public E getNextAvailable()
    {
        double randValue = this.random.nextDouble();
        // The first loop covers only the start bin and the bins below it. Bins above the start are
        // reached only by the second pass, after the lower bins are found empty.
        int startBin = getStartGivenRandom(randValue);
        int totalBins = binGroup.getBinCount();
        
        // For each priority level, starting at the randomly chosen bin and working down
        for (int i = startBin; i >= 0; --i)
        {
            // Get the queue bin for the current priority level
            BlockingQueue<E> bin = binGroup.get(i);
            // If the bin is not empty
            if (!bin.isEmpty())
            {
                // Get an item from the queue
                E item = bin.poll();
                if (item != null)
                {
                    // Return the item if there was one
                    return item;
                }
            }
        }
        
        // For each priority level, starting at the highest and working down
        for (int i = totalBins - 1; i >= 0; --i)
        {
            // Get the queue bin for the current priority level
            BlockingQueue<E> bin = binGroup.get(i);
            // If the bin is not empty
            if (!bin.isEmpty())
            {
                // Get an item from the queue
                E item = bin.poll();
                if (item != null)
                {
                    // Return the item if there was one
                    return item;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Subtracts weights from the top bin down. Example with weights 0.2, 0.3, 0.5 for bins 0 to 2:
     * 0.4 gives bin 2, 0.7 gives bin 1, 0.9 gives bin 0. When the weights sum to 1, each bin is
     * chosen with probability equal to its weight.
     */
    private int getStartGivenRandom(double randValue)
    {
        double randM = randValue;
        for (int i = binGroup.getBinCount() - 1; i >= 0; i--)
        {
            randM -= this.binWeights[i];
            if (randM <= 0.0)
                return i;
        }
        
        // Weights did not cover the random value; start at the highest bin
        return binGroup.getBinCount() - 1;
    }

    /**
     * This is an implementation of the Factory method specific to this scheduling algorithm.
     * 
     * @param <E> Type of element in the Bin Group
     */
    public static final class Factory<E> implements BinnedSchedulingAlgorithm.Factory<E>
    {
        private final double[] binWeights;
        
        public Factory(double[] binWeights)
        {
            // Copied so every algorithm this factory creates uses the weights as they were at
            // construction.
            this.binWeights = Arrays.copyOf(binWeights, binWeights.length);
        }
        
        @Override
        public BinnedSchedulingAlgorithm<E> create(BinGroup<E> binGroup)
        {
            return new WeightedFairSchedulingAlgorithm<E>(binGroup, this.binWeights);
        }
    }
}
