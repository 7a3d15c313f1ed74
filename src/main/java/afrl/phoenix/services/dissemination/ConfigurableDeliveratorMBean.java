package afrl.phoenix.services.dissemination;

import afrl.phoenix.framework.ManagedService;
import afrl.phoenix.framework.components.InputChannelController;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.information.messages.Message;

/**
 * Management interface for ConfigurableDeliverator objects. Note that this has no operations that are different for
 * this Service type.
 */
public interface ConfigurableDeliveratorMBean<I extends Message, O extends Message>
	extends DisseminationService<I>, ManagedService, InputChannelController, OutputController
{
}
