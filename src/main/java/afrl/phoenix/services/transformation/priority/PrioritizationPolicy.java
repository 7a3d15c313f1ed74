package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Map;

/**
 * <p>Interface defining a set of methods each prioritization policy should provide.</p>
 * <p>One of the central ideas pertaining to priority policy is the idea of prioritization. These policies provided
 * a the basis for computing a priority to assign to an arbitrary {@link InformationPacket}.</p>
 */
public interface PrioritizationPolicy<M extends Message> {
    /**
     * Determines whether this policy applies to the provided {@link InformationPacket}.
     *
     * @param info    {@link InformationPacket} object to test a policy on
     * @param context {@link QoSContext} for the {@link InformationPacket}.
     * @return Whether this prioritization policy applies to the given {@link InformationPacket}.
     */
    public boolean accepts(InformationPacket<M> info, QoSContext context);

    /**
     * Retrieves the priority associated with this policy.
     *
     * @return The {@link RelativePriority} associated with this policy.
     */
    public RelativePriority getPriority();

    /**
     * <p>Retrieves the TTL associated with this policy.</p>
     *
     * @return The TTL associated with this policy.
     */
    public Long getTimeToLive();

    /**
     * <p>Method for determining whether this prioritiziation policy provides a time-to-live value.</p>
     *
     * @return True if this policy defines a time-to-live value; otherwise false.
     */
    public Boolean providesTimeToLive();

    /**
     * <p>Retrieves a {@link Map} of additional attributes to apply to any message this policy applies to.</p>
     *
     * @return A {@link Map} of additionral attributes to apply to any message this policy applies to.
     */
    public Map<String, Object> getAdditionalAttributes();

    /**
     * <p>Applies this policy to the given {@link InformationPacket}.</p>
     *
     * @param info  {@link InformationPacket} to apply this policy to.
     * @param range The {@link PriorityRange} object used to map this policy's relative priority to a discrete value.
     */
    public void applyTo(InformationPacket<M> info, PriorityRange range);
}
