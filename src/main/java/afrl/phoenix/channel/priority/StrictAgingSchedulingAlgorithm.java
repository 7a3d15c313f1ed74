package afrl.phoenix.channel.priority;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The StrictAgingSchedulingAlgorithm builds on the StrictSchedulingAlgorithm.
 * The first (0) bin is considered the lowest priority. To guard against data
 * starvation it creates a periodic thread that slowly makes the whole queue
 * "age". Using a period provided at time of construction, the
 * {@link BinGroup} will be shifted so that the data in every bin gets
 * "bumped up" one priority level, with the second highest bin merged into the
 * highest.
 * </p>
 * 
 * <p>
 * Each time the StrictAgingSchedulingAlgorithm removes an element it always
 * takes the highest priority bin that is not empty. That means a bin might have
 * data that is never removed if the bins of higher indices always had data.
 * </p>
 *
 * <p>
 * Though the first (0) bin is always considered lowest priority, it is not
 * required that this be true using the {@link PriorityRange}
 * </p>
 * 
 *
 * @param <E> the type of element in the bin group
 * @see StrictSchedulingAlgorithm
 */
public final class StrictAgingSchedulingAlgorithm<E> implements BinnedSchedulingAlgorithm<E>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StrictAgingSchedulingAlgorithm.class);

    private final BinnedSchedulingAlgorithm<E> strictScheduler;
    private final ScheduledExecutorService threadScheduler;

    /**
     * Creates a queue aging mechanism that operates with a period of
     * milliseconds.
     * 
     * @param binGroup the bin group containing all of the queues this class
     *            operates on
     * @param periodMillis number of milliseconds between "age" shifts
     */
    public StrictAgingSchedulingAlgorithm(final BinGroup<E> binGroup, long periodMillis)
    {
        // With fewer than two bins there is no penultimate bin to merge into the top bin.
        if (binGroup.getBinCount() < 2)
        {
            throw new IllegalArgumentException("The StrictAgingSchedulingAlgorithm requires at least 2 bins");
        }

        this.strictScheduler = new StrictSchedulingAlgorithm.Factory<E>().create(binGroup);
        // A single thread means agings never overlap. It keeps running until shutdown is called.
        this.threadScheduler = Executors.newScheduledThreadPool(1);
        Runnable agerThread = new Runnable()
        {
            @Override
            public void run()
            {
                // Age the queue bin
                try
                {
                    // Age the bin by:
                    // 1. Adding bin N-2 to bin N-1
                    // 2. Clear bin N-2
                    // 3. Moving bin N-3 to bin N-2
                    // E.x. bin n-4 -> bin n-3 so on until we get to 0 to 1
                    // 4. Assign the cleared bin N-2 to bin 0
                    binGroup.lock();
                    try
                    {
                        int ultimate = binGroup.getBinCount() - 1;
                        int penultimate = ultimate - 1;
                        BlockingQueue<E> penulimateBin = binGroup.get(penultimate);

                        // what does not fit in the top bin waits for a later aging
                        penulimateBin.drainTo(binGroup.get(ultimate), binGroup.get(ultimate).remainingCapacity());
                        // When the top bin fills, no bins shift this period, so lower bins keep
                        // their order until a later aging empties this bin.
                        if (!penulimateBin.isEmpty())
                        {
                            return;
                        }

                        // With exactly two bins, nothing sits below the penultimate bin to move.
                        if (ultimate > 1)
                        {
                            for (int i = penultimate; i > 0; --i)
                            {
                                // Moving from the top down frees each slot before it is
                                // overwritten. Example with 5 bins: 2 to 3, 1 to 2, 0 to 1, then
                                // the emptied queue becomes bin 0.
                                binGroup.moveBin(i - 1, i);
                            }
                        }

                        // Reusing the emptied queue keeps the bin count and each bin's capacity
                        // unchanged.
                        binGroup.set(0, penulimateBin);
                    }
                    finally
                    {
                        binGroup.unlock();
                    }
                }
                catch (Exception e)
                {
                    // Catching here keeps the periodic task alive, since an exception escaping
                    // scheduleAtFixedRate's task suppresses all later runs.
                    LOGGER.error("Exception occurred while aging queues", e);
                }
            }
        };
        // The first aging happens one period after construction.
        threadScheduler.scheduleAtFixedRate(agerThread, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public E getNextAvailable()
    {
        return strictScheduler.getNextAvailable();
    }

    /**
     * Stops the thread from running.
     */
    public void shutdown()
    {
        threadScheduler.shutdown();
    }

    /**
     * This is an implementation of the Factory method specific to this
     * scheduling algorithm.
     * 
     * 
     *
     * @param <E> Type of element in the Bin Group
     */
    public static final class Factory<E> implements BinnedSchedulingAlgorithm.Factory<E>
    {
        private final long periodMillis;

        public Factory(long periodMillis)
        {
            this.periodMillis = periodMillis;
        }

        @Override
        public BinnedSchedulingAlgorithm<E> create(BinGroup<E> binGroup)
        {
            return new StrictAgingSchedulingAlgorithm<E>(binGroup, periodMillis);
        }
    }
}
