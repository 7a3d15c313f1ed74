package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * <p>A {@link PriorityEnforcer} that accepts messages above an integer-based priority threshold.</p>
 * <p>The ranges accepted by this enforcer can be visualized as (priority, &infin;&#41;; this enforcer checks <i>infoPacket.getPriority()</i> &gt; {@link PriorityThresholdEnforcer#priorityThreshold}.</p>
 */
public final class PriorityThresholdEnforcer<M extends Message> implements PriorityEnforcer<M> {
    /**
     * The priority threshold
     */
    private Integer priorityThreshold;

    /**
     * <p>Constructs a new {@link PriorityThresholdEnforcer} with the specified priority threshold.</p>
     *
     * @param priorityThreshold The priority threshold to enforce.
     */
    public PriorityThresholdEnforcer(Integer priorityThreshold) {
        this.priorityThreshold = priorityThreshold;
    }

    @Override
    public boolean accepts(InformationPacket<M> infoPacket) {
        // The comparison is strict, so a priority equal to the threshold is rejected. For example,
        // threshold 3 accepts 4 and above.
        return infoPacket.getPriority() > priorityThreshold;
    }

    @Override
    public PriorityEnforcer<M> copy() {
        // The threshold is the only state, so a new instance with the same value is an equivalent
        // copy.
        return new PriorityThresholdEnforcer<>(priorityThreshold);
    }
}
