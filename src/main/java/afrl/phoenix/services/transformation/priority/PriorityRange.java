package afrl.phoenix.services.transformation.priority;

/**
 * <p>This class represents the list of priorities this PHOENIX instance is willing to accept or enforce.</p>
 * <p>The range is a contiguous set of values from the minimum to the maximum, both inclusive.</p>
 */
public final class PriorityRange {
    /**
     * The minimum priority in this set.
     */
    private Integer min;
    /**
     * The maximum priority in this set.
     */
    private Integer max;

    /**
     * Creates a new {@link PriorityRange} with the provided minimum and maximum values.
     * Both min and max are inclusive in this range.
     *
     * @param minInclusive The minimum value in this range (inclusive).
     * @param maxInclusive The maximum value in this range (inclusive).
     */
    public PriorityRange(Integer minInclusive, Integer maxInclusive) {
        this.min = minInclusive;
        this.max = maxInclusive;
    }

    /**
     * Copy constructor; later setMin or setMax calls on either object do not affect the other.
     */
    public PriorityRange(PriorityRange copyRange) {
        this.min = copyRange.min;
        this.max = copyRange.max;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    /**
     * Retrieves the number of discrete values in this range (min and max inclusive).
     *
     * @return The number of discrete higer values in this range (min and max inclusive).
     */
    public Integer getDiscreteValueCount() {
        // Example: min 1 and max 5 give 5. A max of min - 1 gives 0, and a smaller max gives a
        // negative count.
        return (max - min + 1);
    }

    /**
     * Maps a {@link RelativePriority} to a discrete value in this range.
     *
     * @param priority {@link RelativePriority} to map within this range.
     * @return The mapped priority value.
     */
    public Integer mapPriorityToRange(RelativePriority priority) {
        // using intValue rounds down, so have to round it beforehand
        long roundedTotal = Math.round(priority.doubleValue() * this.getDiscreteValueCount());
        // Example with range 1..5: 0.5 * 5 = 2.5 rounds to 3, giving 3; 1.0 gives 5; 0.0 gives 0 +
        // 1 - 1 = 0, which is raised to the minimum, 1. Both 0.0 and 0.1 map to min.
        return (int) Math.max(roundedTotal + min - 1, min);
    }

    @Override
    public String toString() {
        return "Range=[" + min + "," + max + "]";
    }
}
