package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Performs a No-Operation transform that leaves the {@link InformationPacket}
 * unchanged, to be passed along the data pipeline.
 *
 * @param <M> Type of the {@link InformationPacket}'s {@link afrl.phoenix.information.Information}'s {@link Message}.
 */
public final class NoOpTransformLogic<M extends Message>
        implements TransformServiceLogic<M, M> {

    /**
     * Kept so getLogic can give copies the same name.
     */
    private String serviceName;

    public NoOpTransformLogic(final String serviceName){
        this.setServiceName(serviceName);
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final InformationPacket<M> information) {
        return Collections.singletonList(information);
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList) {
        // Returns the given list itself, not a copy.
        return informationList;
    }

    @Override
    public OneToManyPacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // The copy takes the same name and so passes the same checks.
        return new NoOpTransformLogic<>(this.serviceName);
    }

    @Override
    public void setServiceName(final String serviceName){
        Objects.requireNonNull(serviceName, "NoOpTransformLogic cannot be assigned a NULL service name!");
        // Only "" is refused; unlike the service ID check, a whitespace-only name is accepted.
        if(serviceName.isEmpty()) throw new IllegalArgumentException("NoOpTransformLogic cannot be assigned an Empty service name!");
        this.serviceName = serviceName;
    }

    @Override
    public boolean cleanup(){
        // No resources to clean up.
        return true;
    }
}
