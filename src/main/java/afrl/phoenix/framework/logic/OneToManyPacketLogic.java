package afrl.phoenix.framework.logic;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * Common interface all services must implement.
 *
 */
public interface OneToManyPacketLogic<I extends Message, O extends Message> extends PipelinePacketsLogic<I, O> {

	/**
	 * Receives a {@link Message} and processes it, if necessary one or more
	 * {@link Message} will be published as a result otherwise nothing will be
	 * published. If the service action fails due to some run-time error, an
	 * empty {@link List} will be returned and the failure will be logged.
	 * <p>
	 * Messages sent from this method <b>will not be automatically wrapped</b>
	 * into an {@link InformationPacket}.
	 * </p>
	 */
	List<InformationPacket<O>> serviceAction(InformationPacket<I> message);

	/**
	 * Returns the next PipelineLogic to be utilized. Will only be called once
	 * during service startup.
	 *
	 * @return A new instance of the PipelineLogic that will be executed. The returned
	 *         logic must <em>not</em> be in the same underlying state as the
	 *         current (i.e. "this") object unless the logic's "<b>is thread
	 *         safe</b>" (in which case it is okay to return "this").
	 *
	 * @throws ServiceLogic.ServiceLogicConstructionException
	 *             if the new OneToManyLogic Instance could not be created.
	 */
	OneToManyPacketLogic<I, O> getLogic() throws ServiceLogicConstructionException;

}
