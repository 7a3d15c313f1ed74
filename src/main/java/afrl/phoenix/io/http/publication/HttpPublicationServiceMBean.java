package afrl.phoenix.io.http.publication;

import afrl.phoenix.framework.Service;

/**
 * Interface for HTTP endpoints.
 * 
 */
public interface HttpPublicationServiceMBean extends Service {
		
	/**
	 * Get the address of the service to which HTTP requests can be
	 * made for Messages.
	 * @return Address as a String.
	 */
	public String getServiceAddress();
	
	/**
	 * Get the number of Messages this Service has received into the
	 * Pipeline.
	 * @return - The count.
	 */
	public long getNumberOfMessagesRecieved();
}
