package afrl.phoenix.services.dissemination;

import afrl.phoenix.framework.logic.PipelinePacketsLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * CompositeDisseminationLogic for situations where more than one DisseminationServiceLogic is appropriate for the
 * Service. This allows all of the DisseminationServiceLogics to use the same input and output queues without needing
 * multiple Service instances
 */
public final class CompositeDisseminationLogic<M extends Message> implements DisseminationServiceLogic<M, M>
{
	/**
	 * The order of this list is the order in which packets pass through the logics.
	 */
	private final List<DisseminationServiceLogic<M, M>> disseminationLogics;
	private List<InformationPacket<M>> packetList = new ArrayList<>();

	/**
	 * Configuration method.
	 * @param disseminationLogic DisseminationServiceLogic(s) for logic
	 * @throws NullPointerException for NULL input
	 */
	@SafeVarargs
	public CompositeDisseminationLogic(final DisseminationServiceLogic<M, M>... disseminationLogic)
	{
		// If the varargs array itself is null, this loop throws NullPointerException before any
		// element is checked.
		for(DisseminationServiceLogic<M, M> logic : disseminationLogic)
		{
			Objects.requireNonNull(logic, "Cannot initialize with a NULL DisseminationServiceLogic!");
		}

		// Arrays.asList gives a fixed-size list backed by the given array.
		this.disseminationLogics = Arrays.asList(disseminationLogic);
	}

	/***
	 * Helper constructor for getting new logics
	 * @param disseminationLogics List of DisseminationServiceLogics 
	 * @throws NullPointerException for NULL input
	 */
	public CompositeDisseminationLogic(final List<DisseminationServiceLogic<M, M>> disseminationLogics)
	{
		for(DisseminationServiceLogic<M, M> logic : disseminationLogics)
		{
			Objects.requireNonNull(logic, "Cannot initialize with a NULL DisseminationServiceLogic!");
		}

		this.disseminationLogics = disseminationLogics;
	}

	@Override
	public InformationPacket<M> serviceAction(final InformationPacket<M> packet)
	{
		// Each logic receives the previous logic's result, so list order decides processing order.
		// With no logics the packet comes back unchanged.
		InformationPacket<M> result = packet;

		/* Pass packet through the service action of each DisseminationServiceLogic */
		for(DisseminationServiceLogic<M, M> logic : disseminationLogics)
		{
			result = logic.serviceAction(result);
		}

		return result;
	}

	@Override
	public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> packets)
	{
		// Clear internal scratch pad
		packetList.clear();
		// Add provided packets to internal scratch pad
		packetList.addAll(packets);

		/* Pass packet list through the service action of each DisseminationServiceLogic */
		for(DisseminationServiceLogic<M, M> logic : disseminationLogics)
		{
			packetList = logic.serviceAction(packetList);
		}

		return packetList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DisseminationServiceLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException
	{
		List<DisseminationServiceLogic<M, M>> disseminationLogicList = new ArrayList<>(disseminationLogics.size());
		for(DisseminationServiceLogic<M, M> logic : disseminationLogics)
		{
			// Each child supplies its own new instance through getLogic, so the returned composite
			// holds new logics rather than these. The cast is unchecked because getLogic is
			// declared with a wider return type.
			disseminationLogicList.add((DisseminationServiceLogic<M, M>) logic.getLogic());
		}

		return new CompositeDisseminationLogic<>(disseminationLogicList);
	}

	@Override
	public void setServiceName(final String serviceName)
	{
		for(PipelinePacketsLogic<M, M> pipelineLogic : disseminationLogics)
		{
			pipelineLogic.setServiceName(serviceName);
		}
	}

	@Override
	public UpdateConsumerList getUpdateConsumerListConfig()
	{
		/* The composite itself always reports that it never modifies the consumer list */
		return UpdateConsumerList.NEVER;
	}

	@Override
	public boolean cleanup()
	{
		boolean cleaned = true;
		// Operand order matters: logic.cleanup() runs first, so every logic is cleaned even after
		// an earlier one fails. The result is true only if all return true, and it is true for an
		// empty list.
		for(DisseminationServiceLogic<M, M> logic : disseminationLogics)
		{
			/* Cleanup return is cumulative */
			cleaned = logic.cleanup() && cleaned;
		}

		return cleaned;
	}
}
