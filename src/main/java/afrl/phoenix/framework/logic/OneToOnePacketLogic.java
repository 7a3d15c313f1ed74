package afrl.phoenix.framework.logic;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * Common interface all services must implement.
 *
 */
public interface OneToOnePacketLogic<I extends Message, O extends Message> extends PipelinePacketsLogic<I, O> {

	/**
	 * Receives a {@link Message} and processes it, if necessary one
	 * {@link Message} will be published as a result otherwise nothing will be
	 * published. If the service action fails due to some run-time error, the
	 * failure will be logged.
	 * <p>
	 * Messages sent from this method <b>will not be automatically wrapped</b>
	 * into an {@link InformationPacket}.
	 * </p>
	 */
	InformationPacket<O> serviceAction(InformationPacket<I> message);

	/**
	 * Returns the next PipelineLogic to be utilized. Will only be called once
	 * during service startup.
	 *
	 * @return A new instance of the PipelineLogic that will be executed. The returned
	 *         logic must <em>not</em> be in the same underlying state as the
	 *         current (i.e. "this") object unless the logic is thread
	 *         safe (in which case it is okay to return "this").
	 *
	 * @throws ServiceLogic.ServiceLogicConstructionException
	 *             if the new OneToOneLogic Instance could not be created.
	 */
	OneToOnePacketLogic<I, O> getLogic() throws ServiceLogicConstructionException;

}
