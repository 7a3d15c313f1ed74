package afrl.phoenix.services.brokering;

import afrl.phoenix.framework.ManagedService;
import afrl.phoenix.framework.components.InputChannelController;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * Standard interface for an MBean which brokers messages from the InputManager
 * to the OutputManager.
 *
 * @param <I> the input information type
 * @param <O> the output information type
 */
public interface ConfigurableBrokerServiceMBean<I extends Message, O extends Message> extends BrokeringService<InformationPacket<I>, InformationPacket<O>>, ManagedService, InputChannelController, OutputController {

}
