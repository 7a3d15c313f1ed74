package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * <p>Implementations of this interface express mechanisms for regulating data flows based on per-message priorities.</p>
 */

public interface PriorityEnforcer<M extends Message> {
    /**
     * Determines whether or not to allow the {@link InformationPacket} through
     *
     * @param infoPacket {@link InformationPacket} to determine whether or not to allow
     * @return Whether or not the data flow this {@link PriorityEnforcer} is attached to allows the {@link InformationPacket} or not.
     */
    public boolean accepts(InformationPacket<M> infoPacket);

    /**
     * Returns an enforcer that behaves like this one; PriorityEnforcementLogic#getLogic calls it
     * so that each logic copy owns its own enforcer.
     */
    public PriorityEnforcer<M> copy();

}
