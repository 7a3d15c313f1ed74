package afrl.phoenix.services.transformation.priority.assessors;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.priority.PrioritizationPolicy;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;
import afrl.phoenix.services.transformation.priority.RelativePriority;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Simple assessor that takes an {@link URI} - {@link RelativePriority} map and assigns the
 * value among the set of values the extremes encompass.</p>
 * <p>For example, if the set of values to choose from are 0, 10, and 5, and the value mappings are:
 * <ul>
 * <li>consumer1 -> 0.2</li>
 * <li>consumer2 -> 0.5</li>
 * </ul>
 * If, for example, the aggregator {@link ConsumerAssessorPriorityAggregator#MAX} is chosen, this would result
 * in a priority of 5 being assigned. While a little complicated, it provides a rough way of best
 * applying resource limitations without making any major assumption about the structure of the {@link InformationPacket} (assuming one has a way of identifying the consumers on an {@link InformationPacket}).</p>
 */
public final class ConsumerAssessor<M extends Message> implements PriorityAssessor<M> {
    /**
     * Logger for capturing details on this assessor.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerAssessor.class);

    /**
     * Flag for ensuring we only notify the user about an unhandled aggregator once to prevent
     * flooding the log.
     */
    private boolean hasLoggedError = false;

    /**
     * Mapping of priority values to consumer {@link URI}s.
     */
    private Map<URI, RelativePriority> priorityValueMap;

    /**
     * The default priority to apply when consumers are not found.
     */
    private RelativePriority defaultPriority;

    /**
     * Aggregator method used to translate multiple consumers into a single priority.
     */
    private ConsumerAssessorPriorityAggregator aggregator;

    /**
     * Set through setPriorityRange; both assessAndAnnotate and copy dereference it.
     */
    private PriorityRange priorityRange;

    /**
     * Enumeration indicating the various aggregator methods.
     *
     * <ul>
     * <li><b>MIN:</b> the minimum value is matched. In order for a message to have a relative priority of "x", <b>each</b> consumer must have a priority <i>at least</i> as great as "x".</li>
     * <li><b>MAX:</b> the maximum value is matched. In order for a message to have a relative priority of "x", <b>any</b> consumer must have a priority <i>this</i> great "x".</li>
     * <li><b>MEAN:</b> the mean value is computed. The message must have a priority equal to the average of each consumer's priority.</li>
     * </ul>
     */
    public enum ConsumerAssessorPriorityAggregator {
        /**
         * Indicates the <b>minimum</b> priority among the consumers should be matched
         */
        MIN,

        /**
         * Indicates the <b>maximum</b> priority among the consumers should be matched
         */
        MAX,

        /**
         * Indicates the <b>average</b> priority among the consumers should be matched
         */
        MEAN
    }

    /**
     * <p>Constructs a new {@link ConsumerAssessor}.</p>
     *
     * @param priorityValueMap Mapping of consumer URIs to priority values.
     * @param defaultPriority  Default priority to apply to when consumers are not map
     * @param aggregator       Aggregator method used to translate multiple consumers into a single priority.
     */
    public ConsumerAssessor(Map<URI, RelativePriority> priorityValueMap, RelativePriority defaultPriority, ConsumerAssessorPriorityAggregator aggregator) {
        this.priorityValueMap = priorityValueMap;
        this.defaultPriority = defaultPriority;
        this.aggregator = aggregator;
    }

    /**
     * {@inheritDoc} This method assumes the {@link InformationPacket} will be tagged with client information.
     */
    @Override
    public void assessAndAnnotate(InformationPacket<M> information) {
        // With no consumers the loop never runs: MIN maps 1.0, MAX maps 0.0, and MEAN computes 0/0
        // = NaN. Math.round(NaN) is 0, so MEAN then yields the range minimum.
        Set<ClientAddress> consumers = information.listConsumers();

        // hold the current min, max, and total values
        double min = 1.0, max = 0.0, total = 0.0;

        // iterate over each consumer and amend the values
        for (ClientAddress clientAddress : consumers) {
            // Consumers are matched by the URI from getAddress. Unmapped consumers count with the
            // default priority, so they also move min, max and the mean.
            RelativePriority relPrio = priorityValueMap.get(clientAddress.getAddress());
            if (relPrio == null) {
                relPrio = defaultPriority;
            }
            double curVal = relPrio.doubleValue();
            if (curVal < min) {
                min = curVal;
            }
            if (curVal > max) {
                max = curVal;
            }
            total += curVal;
        }

        // Example with range 0..10 (11 values) and consumer priorities 0.2 and 0.5: MAX gives
        // 0.5*11 = 5.5, rounded to 6, mapped to 5; MIN gives 0.2*11 = 2.2, rounded to 2, mapped to
        // 1; MEAN gives 0.35*11 = 3.85, rounded to 4, mapped to 3.
        switch (aggregator) {
            case MAX:
                information.setPriority(this.priorityRange.mapPriorityToRange(new RelativePriority(max)));
                break;
            case MEAN:
                information.setPriority(this.priorityRange.mapPriorityToRange(new RelativePriority(total / consumers.size())));
                break;
            case MIN:
                information.setPriority(this.priorityRange.mapPriorityToRange(new RelativePriority(min)));
                break;
            // Reached only if a constant is added to the enum without a matching case here.
            default:
                if (!hasLoggedError) {
                    LOGGER.error("Using an unhandled aggregator: " + aggregator + ". Will use default relative priority of " + this.defaultPriority);
                    information.setPriority(this.priorityRange.mapPriorityToRange(this.defaultPriority));
                }
        }
    }

    /**
     * {@inheritDoc} This method does nothing as this priority assessor doesn't employ
     * prioritization policies to assign priorities.
     */
    @Override
    public void setPolicies(List<PrioritizationPolicy<M>> policies) {
    }

    @Override
    public String getPolicyReport() {
        return this.priorityValueMap.toString();
    }

    @Override
    public void setPriorityRange(PriorityRange range) {
        this.priorityRange = range;
    }

    @Override
    public boolean cleanup() {
        return true;
    }

    @Override
    public PriorityAssessor<M> copy() {
        // The map and the range are copied, so later changes to this assessor's map or range do
        // not reach the copy. RelativePriority values are not changed after construction, so they
        // can be shared. hasLoggedError starts false in the copy.
        ConsumerAssessor<M> copy = new ConsumerAssessor<>(new HashMap<>(this.priorityValueMap), this.defaultPriority, this.aggregator);
        copy.setPriorityRange(new PriorityRange(this.priorityRange));
        return copy;
    }
}
