package afrl.phoenix.services.brokering;

import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The CompositeBrokerLogic uses delegate based pattern to allow for broker
 * logics to be chained into one.
 *
 */
public final class CompositeBrokerLogic<M extends Message> implements BrokeringServiceLogic<M> {

    private final List<BrokeringServiceLogic<M>> brokerLogics;

    /**
     * Aggregate passed brokerlogics, the first defined to be the first executed
     *
     * @param brokerLogic The collection of logics, order matters
     */
    @SafeVarargs
    public CompositeBrokerLogic(BrokeringServiceLogic<M>... brokerLogic) {
        //no logic may be null
        for (BrokeringServiceLogic<M> logic : brokerLogic) {
            Objects.requireNonNull(logic, "Cannot initialize with a NULL BrokeringServiceLogic!");
        }
        // Arrays.asList gives a fixed-size view over the varargs array, in the order the logics
        // were given.
        brokerLogics = Arrays.asList(brokerLogic);
    }

    /**
     * Aggregates passed list of logics, the first defined as the first executed
     *
     * @param brokerLogicList The list of logics, order matters
     */
    public CompositeBrokerLogic(List<BrokeringServiceLogic<M>> brokerLogicList) {
        for (BrokeringServiceLogic<M> logic : brokerLogicList) {
            Objects.requireNonNull(logic, "Cannot initialize with a NULL BrokeringServiceLogic!");
        }
        // The caller's list itself is stored, so later changes to that list change the chain.
        brokerLogics = brokerLogicList;
    }

    @Override
    public InformationPacket<M> serviceAction(InformationPacket<M> packet) {
        InformationPacket<M> tempPacket = packet;
        for (BrokeringServiceLogic<M> brokerLogic : brokerLogics) {
            // Each logic receives the packet returned by the one before it, so the order in the
            // constructor is the order of evaluation.
            tempPacket = brokerLogic.serviceAction(tempPacket);
        }
        return tempPacket;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> packetList) {
        List<InformationPacket<M>> tempPacketList = packetList;
        for (BrokeringServiceLogic<M> brokerLogic : brokerLogics) {
            tempPacketList = brokerLogic.serviceAction(tempPacketList);
        }
        return tempPacketList;
    }

    @Override
    @SuppressWarnings("unchecked")
    public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        List<BrokeringServiceLogic<M>> brokerLogicList = new ArrayList<>();
        for (BrokeringServiceLogic<M> brokerLogic : brokerLogics) {
            // Each member's getLogic must return a BrokeringServiceLogic, otherwise this cast
            // throws ClassCastException.
            brokerLogicList.add((BrokeringServiceLogic<M>) brokerLogic.getLogic());
        }
        return new CompositeBrokerLogic<>(brokerLogicList);
    }

    @Override
    public void setServiceName(String serviceName) {
        //delegate to all member logics
        for (BrokeringServiceLogic<M> brokerLogic : brokerLogics) {
            brokerLogic.setServiceName(serviceName);
        }
    }

    @Override
    public boolean cleanup() {
        boolean cleaned = true;
        for (BrokeringServiceLogic<M> brokerLogic : brokerLogics) {
            // cleanup is called before the && so that every member is cleaned even after one
            // reports failure. The result is true only if all members succeed.
            cleaned = brokerLogic.cleanup() && cleaned;
        }
        return cleaned;
    }

}
