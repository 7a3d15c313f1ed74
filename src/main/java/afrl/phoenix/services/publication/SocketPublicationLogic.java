package afrl.phoenix.services.publication;

import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * Interface for creation and packaging of service logic which can process data arriving from some
 * socket based data source and returned an Information Packet. If the data cannot be converted into
 * a valid Information Packet or the application terminates during this, the data is lost.
 *
 * @param <M> Message type the logic produces
 */
public interface SocketPublicationLogic<M extends Message>
        extends ServiceLogic<SocketListener.SocketListenerData, InformationPacket<M>> {

    /**
     * Mandatory logic call used to convert SocketListener data into a configured information packet
     * or subclass thereof.
     * <h3>1 to 0, Filter Case</h3>
     * If the received data is invalid or otherwise unrecognized an empty list is returned.
     * <h3>1 to 1, Map Case</h3>
     * If one Information Packet is produced from the received data a singleton list is returned.
     * <h3>
     * 1 to M, Map Flatten Case
     * </h3>
     * If multiple Information Packets are produced from the same source data they are returned in
     * the order expected to be processed.
     *
     * @param data readable source data for converting into an Information Packet
     * @return the information packets produced by this logic
     */
    List<InformationPacket<M>> serviceAction(SocketListener.SocketListenerData data);

    /**
     * Constructs and initializes a new SocketPublicationLogic instance that can be used directly in a new
     * thread. Notice this itself is not thread safe, it is expected one logic instance is created
     * for every thread.
     *
     * @return new instance of this logic
     * @throws ServiceLogicConstructionException if the logic cannot be constructed
     */
    SocketPublicationLogic<M> getLogic() throws ServiceLogicConstructionException;
}
