package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * <p>Interface that defines a method for retrieving a quality of service context for a given {@link InformationPacket}.</p>
 *
 * @param <M> The type of {@link InformationPacket} parameter that will have its context retrieved.
 */
public interface QoSContextProvider<M extends Message> {
    /**
     * <p>Returns the quality of service context for the given {@link InformationPacket}.</p>
     *
     * @param infoPacket The {@link InformationPacket} object to retrieve the QoS Context for.
     * @return The quality of service context for the given {@link InformationPacket}.
     */
    public QoSContext getContext(InformationPacket<M> infoPacket);

    /**
     * Returns a provider that behaves like this one, following the same copy convention as
     * PriorityAssessor#copy and PriorityEnforcer#copy.
     */
    public QoSContextProvider<M> copy();
}
