package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.information.messages.Message;

/**
 * An interface that describes the business logic for each instantiation of an {@link AbstractService}.
 *
 * @param <I> Type of input {@link InformationPacket}'s {@link afrl.phoenix.information.Information}'s {@link Message}.
 * @param <O> Type of output {@link InformationPacket}'s {@link afrl.phoenix.information.Information}'s {@link Message}.
 */
public interface TransformServiceLogic<I extends Message, O extends Message>
        extends OneToManyPacketLogic<I, O>{}
