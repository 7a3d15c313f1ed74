package afrl.phoenix.services.dissemination;

import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.information.messages.Message;

/**
 * DisseminationServiceLogic defines the logic that governs how Information that arrives for dissemination is actually
 * acted upon. This type of logic is expected to be invoked 1:1 for every arriving Information. Although that action can
 * be completely anything, most often the action results in an amount of Information being placed onto the output queue
 * for delivery to the Consumers by the OutputManager
 * <I> Input type that the Service deals with
 * <O> Output type that the Service deals with
 */
public interface DisseminationServiceLogic<I extends Message, O extends Message>
	extends OneToOnePacketLogic<I, O>
{
	/**
	 * Enum outlining methods of updating the consumer list.
	 * ON_SUCCESSFUL_DELIVERY - Remove consumers from the consumer list when after attempting to send the message a
	 * successful delivery occurred.
	 * NEVER - Consumer list doesn't ever need to be adjusted given by the dissemination service logic.  That is, all
	 * consumers that qualify at the time packets enter the service will be sent the message.
	 */
	public enum UpdateConsumerList
	{
		/**
		 * Under ON_SUCCESSFUL_DELIVERY, the TCP and UDP logics here remove a consumer from the
		 * packet only after a full write. NEVER leaves the list untouched, so the packet still
		 * names every consumer afterwards.
		 */
		ON_SUCCESSFUL_DELIVERY, NEVER
	}

	/**
	 * Force the logic to reveal what configuration it wants with regards to updating the consumer list.
	 * @return UpdateConsumerList signifying the DisseminationServiceLogic's preferred consumer list update methodology
	 */
	public UpdateConsumerList getUpdateConsumerListConfig();
}
