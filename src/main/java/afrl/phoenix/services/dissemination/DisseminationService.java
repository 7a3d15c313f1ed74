package afrl.phoenix.services.dissemination;

import afrl.phoenix.framework.Service;

import java.util.List;

/**
 * Interface for dissemination based services
 * @param <I> Type of Information to be sent to the Service
 */
public interface DisseminationService<I> extends Service
{
	/**
	 * Disseminate Information to the Service for delivery to the Consumers
	 * @param information single Information object
	 * @throws Exception for any errors in processing
	 */
	public void disseminate(I information)
		throws Exception;

	/**
	 * Disseminate a List of Information objects to the Service for delivery to the Consumers
	 * @param information List of Information objects
	 * @throws Exception for any errors in processing
	 */
	public void disseminate(List<I> information)
		throws Exception;
}
