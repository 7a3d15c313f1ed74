package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.ManagedService;
import afrl.phoenix.framework.components.InputChannelController;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * This interface allows for a transform service to be managed using JMX.
 *
 *
 * @param <I> Type of the {@link InformationPacket}'s {@link afrl.phoenix.information.Information}'s {@link Message}.
 * @param <O> Type of {@link InformationPacket}'s {@link afrl.phoenix.information.Information}'s {@link Message}.
 */
public interface ConfigurableTransformServiceMBean<I extends Message, O extends Message>
        extends TransformService<InformationPacket<I>, InformationPacket<O>>,
                ManagedService, InputChannelController, OutputController{}
