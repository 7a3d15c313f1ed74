package afrl.phoenix.services.query;

/**
 * String keys shared under this class name; the private constructor keeps it from being
 * instantiated.
 */
public final class ScheduledQueryFactory {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String INITIAL_DELAY = "INITIAL_DELAY";
    public static final String PERIOD = "PERIOD";
    public static final String TIME_UNIT = "TIME_UNIT";
    public static final String END_DATE = "END_DATE";

    private ScheduledQueryFactory() {
        // Hide the constructor, as this is a factory class
    }


}
