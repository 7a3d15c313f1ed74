package afrl.phoenix.services.brokering;

import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.information.messages.Message;

/**
 * Specifier of a OneToOnePacketLogic type that operates on Information of type
 * M.
 */
public interface BrokeringServiceLogic<M extends Message> extends OneToOnePacketLogic<M, M> {
    // intentionally empty
}
