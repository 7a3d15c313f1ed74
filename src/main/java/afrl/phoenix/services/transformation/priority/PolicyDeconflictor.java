package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * <p>Implementations of this interface express a mechanism for deconflicting policies.</p>
 */
public interface PolicyDeconflictor<M extends Message> {
    /**
     * Given a list of prioritization policies, selects a single representative policy.
     *
     * @param policies List of {@link PrioritizationPolicy} to deconflict
     * @return A {@link PrioritizationPolicy} object that can be used as the sole representative for the provided policies.
     */
    public PrioritizationPolicy<M> deconflict(List<PrioritizationPolicy<M>> policies);

    /**
     * Returns a deconflictor that behaves like this one, following the same copy convention as
     * PriorityAssessor#copy and PriorityEnforcer#copy.
     */
    public PolicyDeconflictor<M> copy();
}
