package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.PipelinePacketsLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>The {@link TransformServiceLogic} responsible for regulating data flows based on message priority.</p>
 * <p>This logic is intended to be placed anywhere in the logic pipeline and it determines whether a message is received based on a provided {@link PriorityEnforcer} strategy.
 * If the message is allowed to continue, the logic executes the provided {@link PipelinePacketsLogic}. The reason for removing this from the pipeline is to make it easier to copy the
 * remaining pipeline into a new pipeline fed by this logic (or one of its copies).</p>
 */
public final class PriorityEnforcementLogic<M extends Message> implements TransformServiceLogic<M, M> {
    /**
     * The snippet of logic comprising the rest of the pipeline
     */
    private PipelinePacketsLogic<M, M> pipelineLogic;
    /**
     * The {@link PriorityEnforcer} strategy.
     */
    private PriorityEnforcer<M> enforcer;

    /**
     * Flag indicating whether or not to drop expired messages from the data flow.
     */
    private boolean dropExpiredPackets;

    /**
     * <p>Constructs a new {@link PriorityEnforcementLogic} object.</p>
     *
     * @param dropExpiredPackets Flag indicating whether or not to drop expired messages from the data flow.
     * @param enforcer           {@link PriorityEnforcer} to apply against the data flow
     * @param pipelineLogic      {@link PipelinePacketsLogic} to execute if the message is allowed by the enforcer.
     */
    public PriorityEnforcementLogic(boolean dropExpiredPackets, PriorityEnforcer<M> enforcer, PipelinePacketsLogic<M, M> pipelineLogic) {
        this.enforcer = enforcer;
        this.pipelineLogic = pipelineLogic;
        this.dropExpiredPackets = dropExpiredPackets;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(InformationPacket<M> information) {
        List<InformationPacket<M>> infoPacketList; // to be returned

        // Expired packets are dropped before the enforcer is consulted and produce an empty list;
        // when dropExpiredPackets is false, expiry is not checked at all.
        if (dropExpiredPackets && information.getExpirationDateAsMilliseconds() < System.currentTimeMillis()) {
            return new ArrayList<>();
        }

        // Accepted packets run through the rest of the pipeline. Rejected packets skip that
        // pipeline and are returned unchanged as a single-element list; they are not dropped.
        if (enforcer.accepts(information)) {
            infoPacketList = executePipelineLogics(information);
        } else {
            infoPacketList = new ArrayList<>();
            infoPacketList.add(information);
        }
        return infoPacketList;
    }

    /**
     * <p>Helper method to keep {@link PriorityEnforcementLogic#serviceAction(InformationPacket)} clean.</p>
     * <p>This method executes the {@link PipelinePacketsLogic} on the provided {@link InformationPacket} and builds a list containing the results.</p>
     *
     * @param information The {@link InformationPacket} to execute the pipeline on.
     * @return A traditionally-formatted list representing the result of the logic pipeline being executed on a single {@link InformationPacket}.
     */
    private List<InformationPacket<M>> executePipelineLogics(InformationPacket<M> information) {
        // The pipeline works on lists, so the packet is wrapped. The result may hold zero, one or
        // many packets.
        return this.pipelineLogic.serviceAction(Collections.singletonList(information));
    }

    @Override
    public OneToManyPacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // Both the enforcer and the remaining pipeline are copied, so the new logic shares
        // neither. The cast throws ClassCastException if pipelineLogic.getLogic() returns another
        // logic type.
        return new PriorityEnforcementLogic<>(dropExpiredPackets, enforcer.copy(), (PipelinePacketsLogic<M, M>) pipelineLogic.getLogic());
    }

    @Override
    public List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> informationList) {
        // Per-packet results are concatenated in input order. Dropped packets contribute nothing,
        // so the output can be shorter or longer than the input.
        List<InformationPacket<M>> newInfoList = new ArrayList<>();
        for (InformationPacket<M> informationPacket : informationList) {
            newInfoList.addAll(serviceAction(informationPacket));
        }
        return newInfoList;
    }

    @Override
    public void setServiceName(String serviceName) {
        // not needed
    }

    @Override
    public boolean cleanup() {
        // This logic holds no resources of its own; neither the enforcer nor the pipeline is
        // cleaned up here.
        return true;
    }
}
