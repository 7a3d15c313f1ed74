package afrl.phoenix.services.brokering;

import afrl.phoenix.framework.Service;

import java.util.List;

/**
 * Brokering provides a regular interface for services that broker information.
 *
 * @param <I> the input information type
 * @param <O> the output information type
 */
public interface BrokeringService<I, O> extends Service {

    /**
     * Broker the list information packet list.
     *
     * @param informationList The list of information packets associated with a
     * topic.
     * @return populated InformationPacket consumers if matches for consumers
     * exist
     * @throws java.lang.Exception On error during brokering
     */
    List<O> broker(List<I> informationList) throws Exception;

    /**
     * Broker an packet singularly, see manual implementation for more specifics
     * on implementation handling of input types.
     *
     * @param information an Information to broker
     * @return consumers to deliver to, if any
     * @throws java.lang.Exception On error during brokering
     */
    List<String> broker(I information) throws Exception;

}
