package afrl.phoenix.services.publication;

import afrl.phoenix.framework.ManagedService;
import afrl.phoenix.framework.components.OutputController;

/**
 * This is an MBean interface for an SocketPublicationService that will manually publish
 * messages to output exchanges from Managed Beans.
 */
public interface SocketPublicationServiceMBean
        extends ManagedService, OutputController {


    /**
     * Retrieves the address of this service.
     * @return  A String representation of the address that this service will listen on.
     */
    String getServiceAddress();

    /**
     * Retrieves the total number of messages received on this service's input since the stats
     * have been reset or started, whichever was most recent.  This return value is totally
     * dependent on the service's Input Manager, so it may not actually be the VALID number
     * of messages received if the input manager does not count this data.
     *
     * @return The total number of messages received on this service's input.
     */
    long getNumberOfMessagesReceived();

}
