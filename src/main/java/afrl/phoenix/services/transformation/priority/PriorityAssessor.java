package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * Strategy that writes a discrete priority into packets. The shown assessors map through a
 * PriorityRange, so setPriorityRange must be called before assessAndAnnotate, and before copy for
 * those that copy the range.
 */
public interface PriorityAssessor<M extends Message> {
    /**
     * <p>Given an {@link InformationPacket}, assesses the priority of the packet and updates the packet with the assessed priority.</p>
     *
     * @param information {@link InformationPacket} object to augment with priority
     */
    public void assessAndAnnotate(InformationPacket<M> information);

    /**
     * <p>Sets the {@link PrioritizationPolicy} objects applied when assessing priority on new instances.</p>
     *
     * @param policies The {@link PrioritizationPolicy} objects applied when assessing priority on new instances.
     */
    public void setPolicies(List<PrioritizationPolicy<M>> policies);

    /**
     * <p>Returns a string representation of this assessor's policy set.</p>
     *
     * @return String representation of this assessor's policy set.
     */
    public String getPolicyReport();

    /**
     * <p>Sets the list of priority values this policy may assign to {@link InformationPacket}.</p>
     *
     * @param range The list of priority values this policy may assign to {@link InformationPacket}.
     */
    public void setPriorityRange(PriorityRange range);

    /**
     * Releases any resources associated with this {@link PriorityAssessor}.
     *
     * @return True if cleanup was successful; otherwise false.
     */
    public boolean cleanup();

    /**
     * Clones this {@link PriorityAssessor} object.
     *
     * @return A {@link PriorityAssessor} that functions identically to this assessor; however does not contain the same internal state.
     */
    public PriorityAssessor<M> copy();
}
