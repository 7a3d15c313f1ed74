package afrl.phoenix.framework.logic;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * Specifies Service Logic for working with an {@link PacketPipelineEngine}.
 * Pipeline logic implementations will then receive a
 * {@link InformationPacket}'s or {@link List} of {@link InformationPacket}'s
 * listens for them, processes them an returns zero or more
 * {@link InformationPacket} to the calling {@link PacketPipelineEngine}.
 *
 *
 */
public interface PipelinePacketsLogic<I extends Message, O extends Message> extends ServiceLogic<I, O> {

	/**
	 * Receives a {@link List} of {@link InformationPacket}'s and processes
	 * them, if necessary one or more {@link InformationPacket} will be
	 * published as a result otherwise nothing will be published. If the service
	 * action fails due to some run-time error, an empty {@link List} will be
	 * returned and this failure will be logged.
	 */
	List<InformationPacket<O>> serviceAction(List<InformationPacket<I>> message);
}
