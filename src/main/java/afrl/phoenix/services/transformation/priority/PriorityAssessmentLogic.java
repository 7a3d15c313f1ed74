package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.util.Collections;
import java.util.List;

/**
 * <p>The {@link TransformServiceLogic} responsible for assessing message priority.</p>
 */
public final class PriorityAssessmentLogic<M extends Message> implements TransformServiceLogic<M, M> {
    /**
     * The {@link PriorityAssessor} defining how the priority for {@link InformationPacket}s are computed.
     */
    private PriorityAssessor<M> assessor;

    /**
     * Set through setServiceName and read only by getServiceName; getLogic does not pass it on, so
     * copies start with no name.
     */
    private String serviceName;

    /**
     * <p>Constructs a new {@link PriorityAssessmentLogic} using the given assessor.</p>
     *
     * @param assessor The {@link PriorityAssessor} used to assess and annotate packet priorities.
     */
    public PriorityAssessmentLogic(PriorityAssessor<M> assessor) {
        this.assessor = assessor;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(InformationPacket<M> information) {
        // The packet is annotated in place, so the returned list holds the same object that was
        // passed in.
        assessor.assessAndAnnotate(information);

        return Collections.singletonList(information);
    }

    @Override
    public OneToManyPacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // Each new logic instance gets its own assessor copy, so instances do not share assessor
        // state.
        return new PriorityAssessmentLogic<>(assessor.copy());
    }

    @Override
    public List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> informationList) {
        // Every packet is annotated in place and the caller's own list is returned; an empty list
        // comes back unchanged.
        for (InformationPacket<M> informationPacket : informationList) {
            assessor.assessAndAnnotate(informationPacket);
        }
        return informationList;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    @Override
    public boolean cleanup() {
        return assessor.cleanup();
    }
}
