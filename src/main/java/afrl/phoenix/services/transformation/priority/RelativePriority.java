package afrl.phoenix.services.transformation.priority;

/**
 * <p>A {@link Number} bounded between 0 and 1 inclusive that represents a priority value for a {@link InformationPacket}.</p>
 * <p>Note that {@link PriorityAssessor} objects should return a <b>normalized</b> {@link RelativePriority}; i.e. 0 is the lowest priority and 1 is the greatest priority.</p>
 */
public final class RelativePriority extends Number {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -3918489391876255757L;
    /**
     * Value this object represents.
     */
    private double val = 0;

    /**
     * Constructs a new {@link RelativePriority} object with the specified value.
     *
     * @param val Value this object represents.
     */
    public RelativePriority(double val) {
        // Values outside [0, 1] are rejected. NaN passes this check, because both comparisons are
        // false for it.
        if (val < 0 || val > 1) {
            throw new IllegalArgumentException("Values for this class must be between 0 and 1 inclusive");
        }
        this.val = val;
    }

    @Override
    public double doubleValue() {
        return val;
    }

    @Override
    public float floatValue() {
        return (float) val;
    }

    @Override
    public int intValue() {
        // Truncates, so every value below 1.0 gives 0 and only 1.0 gives 1. PriorityRange uses
        // doubleValue for mapping.
        return (int) val;
    }

    @Override
    public long longValue() {
        return (long) val;
    }

    @Override
    public String toString() {
        return Double.toString(val);
    }
}
