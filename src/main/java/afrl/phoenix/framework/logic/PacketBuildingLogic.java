package afrl.phoenix.framework.logic;

import afrl.phoenix.core.Data;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * Specifies Service Logic for working with an {@link PacketBuildingEngine}.
 * PacketBuilding logic implementations will then receive {@link Message}'s
 * either in List or single message batches processes them an returns zero or
 * more {@link InformationPacket} to the calling
 * {@link PacketBuildingEngine}.
 *
 *
 */
public interface PacketBuildingLogic<I extends Data, O extends Message> extends ServiceLogic<I, O> {

	/**
	 * Receives a {@link Message} and processes it, if necessary one or more
	 * {@link Message} will be published as a result otherwise nothing will be
	 * published. If the service action fails due to some run-time error, an
	 * empty {@link List} will be returned.
	 * <p>
	 * Messages sent from this method <b>will not be automatically wrapped</b>
	 * into an {@link InformationPacket}.
	 * </p>
	 */
	List<InformationPacket<O>> serviceAction(I message);

	/**
	 * Receives a {@link List} of {@link Message}'s and processes them, if
	 * necessary one or more {@link InformationPacket} will be published as a
	 * result otherwise nothing will be published. If the service action fails
	 * due to some run-time error, an empty {@link List} will be returned.
	 * <p>
	 * Messages sent from this method <b>will not be automatically wrapped</b>
	 * into an {@link InformationPacket}.
	 * </p>
	 */
	List<InformationPacket<O>> serviceAction(List<I> messages);

	/**
	 * Returns the next PacketBuildingLogic to be utilized. Will only be called
	 * once during service startup.
	 *
	 * @return A new instance of the PacketBuildingLogic that will be executed.
	 *         The returned logic must <em>not</em> be in the same underlying
	 *         state as the current (i.e. "this") object unless the logic's "<b>is
	 *         thread safe</b>" (in which case it is okay to return "this").
	 *
	 * @throws ServiceLogic.ServiceLogicConstructionException
	 *             if the new PacketBuildingLogic Instance could not be created.
	 */
	PacketBuildingLogic<I, O> getLogic() throws ServiceLogicConstructionException;

}
