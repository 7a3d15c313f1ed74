package afrl.phoenix.channel.priority;

/**
 * Creates a boolean predicate used for testing elements.
 * 
 * Elements accepted by the same predicate replace one another within the
 * {@link BinnedBlockingQueue}: an element already queued keeps its place, but
 * on removal the latest accepted element is delivered in its stead.
 *
 * @param <E> the type of element tested
 * @see BinnedBlockingQueue
 */
public interface ReplacementPredicate<E>
{
   /**
    * The queue uses predicates as map keys, so equals and hashCode decide which predicates share a
    * slot.
    */
   public boolean accepts(E test);
}
