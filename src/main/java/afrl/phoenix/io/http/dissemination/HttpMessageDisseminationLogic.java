package afrl.phoenix.io.http.dissemination;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.dissemination.DisseminationServiceLogic;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * # Service
 * # Enterprise Integration Pattern : Point-to-Point Channel
 * 
 * A Service implementation to take InformationPackets and serve the Messages they carry over HTTP.
 * 
 */
public final class HttpMessageDisseminationLogic<M extends Message> implements DisseminationServiceLogic<M, M> {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageDisseminationLogic.class);
	private final ErrorChannelLogger channelLogger;
	
	/**
	 * Defines the consumer type to send Messages to as "HTTP" types.
	 */
	public static final String CONSUMER_TYPE = "HTTP";
	
	/** Default service name. **/
	public static final String DEFAULT_SERVICE_NAME = "Standalone_" + HttpMessageDisseminationLogic.class.getSimpleName();
	
	/** The default buffer size used for requests, and the minimum size allowed to be set. **/
	public static final int DEFAULT_REQUEST_BUFFER_SIZE_IN_BYTES = 8000;
	public static final int MINIMUM_REQUEST_BUFFER_SIZE_IN_BYTES = 4096;
	
	/**
	 * Key-value pair for a {@link ClientAddress}, allowing a Logic to look for a provided HTTP method string
	 * to make the service request with, instead of defaulting to POST.
	 */
	public static final String HTTP_METHOD = "HTTP_METHOD";
	
	/** 
	 * The HTTP methods supported for dissemination.
	 */
	public static enum Method {PUT, POST, GET};
	/** The default HTTP method used for a {@link ClientAddress} with no HTTP_METHOD attribute. **/
	public static final String DEFAULT_HTTP_METHOD = HttpMethod.POST.toString();
	
	/** The name of this service. **/
	private String serviceName;
	
	/** The declared policy for whether or not the Consumer list in the Packet is to be mutable. **/
	private final UpdateConsumerList updatePolicy;
	/** The specified string that is to be included in any HTTP Header's "From" field. **/
	private final String httpHeaderFromField;
	
	/** The HttpClient that will do the HTTP Request sending. **/
	private final HttpClient client = new HttpClient();
	
	/**
	 * Create an HttpMessageDisseminationLogic with default settings (no "From" HttpHeader and a consumer list
	 * that is never updated).
	 * @throws ServiceLogic.ServiceLogicConstructionException if the HttpClient could not be started.
	 *
	 */
	public HttpMessageDisseminationLogic() throws ServiceLogic.ServiceLogicConstructionException {
		this(DEFAULT_SERVICE_NAME, "", DEFAULT_REQUEST_BUFFER_SIZE_IN_BYTES, UpdateConsumerList.NEVER, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}
	
	/**
	 * Create an HttpMessageDisseminationLogic with default settings (no "From" HttpHeader), but can configure the
	 * {@link UpdateConsumerList} policy of packets it serves.
	 * @param policy - The {@link UpdateConsumerList} policy.
	 * @param errorChannel - The channel to which to write error messages. See {@link ErrorChannelLogger#ErrorChannelLogger(Class, DiscardingMemoryChannel)}.
	 * @throws ServiceLogic.ServiceLogicConstructionException if the HttpClient could not be started.
	 * 
	 */
	public HttpMessageDisseminationLogic(UpdateConsumerList policy, DiscardingMemoryChannel<String> errorChannel) throws ServiceLogic.ServiceLogicConstructionException {
		this(DEFAULT_SERVICE_NAME, "", DEFAULT_REQUEST_BUFFER_SIZE_IN_BYTES, policy, errorChannel);
	}
	
	/**
	 * Create a new HttpMessageDisseminationLogic, configuring an update policy, a 'From' String included in any HTTP
	 * Headers, and the buffer size.
	 * @param serviceName - The name of the service.
	 * @param httpHeaderFromField - The contents to include in the HTTP Header "From" field.
	 * @param requestBufferSizeInBytes - The size of the Buffer to hold HTTP requests before disseminating, in Bytes.
	 * @param updatePolicy - The {@link UpdateConsumerList} policy.
	 * @throws ServiceLogic.ServiceLogicConstructionException if the HttpClient could not be started.
	 */
	public HttpMessageDisseminationLogic(String serviceName,
										 String httpHeaderFromField, 
										 int requestBufferSizeInBytes, 
										 UpdateConsumerList updatePolicy) throws ServiceLogic.ServiceLogicConstructionException {
		this(serviceName, httpHeaderFromField, requestBufferSizeInBytes, updatePolicy, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}

	
	/**
	 * Create a new HttpMessageDisseminationLogic, configuring an update policy, a 'From' String included in any HTTP
	 * Headers, and the buffer size.
	 * @param serviceName - The name of the service.
	 * @param httpHeaderFromField - The contents to include in the HTTP Header "From" field.
	 * @param requestBufferSizeInBytes - The size of the Buffer to hold HTTP requests before disseminating, in Bytes.
	 * @param updatePolicy - The {@link UpdateConsumerList} policy.
	 * @param errorChannel - The channel to which to write error messages. see {@link ErrorChannelLogger#ErrorChannelLogger(Class, DiscardingMemoryChannel)}.
	 * @throws ServiceLogic.ServiceLogicConstructionException if the HttpClient could not be started.
	 */
	public HttpMessageDisseminationLogic(String serviceName,
										 String httpHeaderFromField, 
										 int requestBufferSizeInBytes, 
										 UpdateConsumerList updatePolicy, DiscardingMemoryChannel<String> errorChannel) throws ServiceLogic.ServiceLogicConstructionException {
		this.setServiceName(serviceName);
		this.httpHeaderFromField = Objects.requireNonNull(httpHeaderFromField, "Cannot specify 'from' field of HTTP header as NULL!");
		// The size is checked before it reaches the client, so a rejected value never touches the
		// HttpClient.
		if (requestBufferSizeInBytes < MINIMUM_REQUEST_BUFFER_SIZE_IN_BYTES) {
			throw new IllegalArgumentException("Cannot set buffer smaller than Jetty default of "+MINIMUM_REQUEST_BUFFER_SIZE_IN_BYTES+" bytes!");
		}
		this.client.setRequestBufferSize(requestBufferSizeInBytes);
		// serviceAction sends one blocking request at a time, so each destination needs only one
		// connection and at most one queued request.
		this.client.setMaxConnectionsPerDestination(1);
		this.client.setMaxRequestsQueuedPerDestination(1); 
		this.updatePolicy = updatePolicy;
		
		this.channelLogger = new ErrorChannelLogger(HttpMessageDisseminationLogic.class, errorChannel);
		
		try {
			// The client is started here and only stopped by cleanup(), so every instance,
			// including those made by getLogic(), must be cleaned up on its own.
			this.client.start();
		} catch (Exception e) {
			String errorMessage = "HttpClient could not be started!";
			LOGGER.error(errorMessage);
			channelLogger.log(errorMessage);
			throw new ServiceLogic.ServiceLogicConstructionException(errorMessage, e);
		}
	}

	@Override
	public InformationPacket<M> serviceAction(InformationPacket<M> packet) {
		// An empty consumer list returns the packet unchanged without reading the message.
		if (packet.isConsumerListEmpty()) return packet; //no one to send to
		
		byte[] msgBytes = null;
		String msgLengthStr = "";
		String mime = "";
		for (final ClientAddress consumer : packet.listConsumers()) {
			if (!CONSUMER_TYPE.equals(consumer.getType())) continue; //skip those that aren't HTTP-based
			
			// The message is read only when the first HTTP consumer turns up, so a packet with no
			// HTTP consumers is never serialized.
			if (msgBytes == null) { //only generate once
				final Message msg = packet.getInformation().getMessage();
				msgBytes = msg.getBytes();
				final int msgLength = msgBytes.length;
				//if there's no information, don't do anything
				if (msgLength == 0) return packet;
				// For example, a 1234 byte message gives the header value "1234".
				msgLengthStr = Integer.toString( msgLength );
				mime = packet.getInformation().getMIME();
			}
						
			Request req = buildHttpRequest(consumer);
			req.header(HttpHeader.CONTENT_LENGTH, msgLengthStr);
			req.content(new BytesContentProvider(msgBytes), mime);
			// An empty string, which the shorter constructors pass, means no From header is added.
			if (!httpHeaderFromField.isEmpty()) {
				req.getHeaders().add(HttpHeader.FROM, httpHeaderFromField);
			}
			
			String resultString = "";
			try {
				// Consumers are served one after another, so a slow consumer delays every consumer
				// after it in the list.
				ContentResponse result = req.send(); //block until completion
				int status = result.getStatus();
				// Only 2xx counts as delivered; a redirect or error keeps the consumer on the
				// packet.
				if (status >= HttpStatus.OK_200 && status < HttpStatus.MULTIPLE_CHOICES_300) { //all good codes are 200-299
					//TODO: write to log at trace level
					switch (updatePolicy) {
					// Only this policy removes a consumer, and only after a 2xx reply; failed
					// consumers always stay on the packet.
					case ON_SUCCESSFUL_DELIVERY:
						//if a successful send, remove this consumer
						packet.removeConsumer(consumer);
						break;
					default:
						//nothing, already included
					}
					continue; //go to the next consumer
				} else {
					// Under the other policies the consumer stays on the packet whether or not the
					// send succeeded.
					resultString = result.getReason();
					String errorMessage = "Message " + packet.getInformation().getID() + 
							  		      " not successfully sent to [" + consumer.getAddress().toString() + "] !  " + 
							  			  resultString;
					LOGGER.error(errorMessage);
					channelLogger.log(errorMessage);
				}
			} catch (InterruptedException e) {
				//reset the interrupt...
				Thread.currentThread().interrupt();
			} catch (TimeoutException | ExecutionException e) {
				// resultString is still empty here, so the logged text ends with " : " and the
				// exception message.
				resultString += " : " + e.getMessage();
				String errorMessage = "Message " + packet.getInformation().getID() + 
			  		                  " not successfully sent to [" + consumer.getAddress().toString() + "] !  " + 
			  			              resultString;
				LOGGER.error(errorMessage);
				channelLogger.log(errorMessage);
			} 
		}
		return packet;
	}


	/**
	 * Build an HTTP request with this Service's {@link HttpClient}, using the consumer's HTTP_METHOD
	 * attribute (POST if absent or unknown).
	 * @param consumer - The consumer to address the request to.
	 * @return The request.
	 */
	protected Request buildHttpRequest(ClientAddress consumer) {
		// A consumer without the attribute gets "POST"; a name HttpMethod does not recognise comes
		// back as null and falls back to POST.
		final HttpMethod method = HttpMethod.fromString(consumer.getAttribute(HTTP_METHOD, DEFAULT_HTTP_METHOD));
		if (method == null) return client.POST(consumer.getAddress());
		
		switch (method) {
		case PUT:
			return client.newRequest(consumer.getAddress()).method(HttpMethod.PUT);
		case POST:	
			return client.POST(consumer.getAddress());
		case GET:
			// A new Jetty request defaults to GET, and serviceAction still attaches the message
			// bytes as content.
			return client.newRequest(consumer.getAddress());
		// Methods outside Method, such as DELETE, are sent as POST.
		default:
			return client.POST(consumer.getAddress());
		}
	}
	
	@Override
	public List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> packetList) {
		// Packets are changed in place, so the returned list is the same list that was passed in.
		for (InformationPacket<M> packet : packetList) {
			serviceAction(packet);
		}
		return packetList;
	}
	
	@Override
	public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
		// The copy gets its own HttpClient with the same settings; the stored buffer size already
		// passed the minimum check, so this cannot fail on size.
		return new HttpMessageDisseminationLogic<M>(serviceName, httpHeaderFromField, client.getRequestBufferSize(), updatePolicy, channelLogger.getChannel());
	}

	/**
	 * Configure the name of this Service.
	 * @param serviceName - The name of this service.
	 * @throws IllegalArgumentException - if the name parameter is whitespace only.
	 */
	public void setServiceName(String serviceName) {
		Objects.requireNonNull(serviceName, "Cannot configure " + HttpMessageDisseminationLogic.class.getSimpleName() + " with Service Name of NULL!");
		// A whitespace-only name is rejected, but an accepted name is stored untrimmed.
		if (serviceName.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot configure " + HttpMessageDisseminationLogic.class.getSimpleName() + " with Service Name that is Empty!");
		}
		this.serviceName = serviceName;
	}

	@Override
	public UpdateConsumerList getUpdateConsumerListConfig() {
		return this.updatePolicy;
	}

	@Override
	public boolean cleanup() {
		//returns true if successful, otherwise false if encountered any exceptions
		boolean success = true;
		try {
			// A failure to stop is reported through the return value rather than thrown.
			this.client.stop();
		} catch (Exception e) {
			String errorMessage = "HttpClient could not be stopped!  " + e.getMessage();
			LOGGER.error(errorMessage);
			channelLogger.log(errorMessage);
			success = false;
		}
		return success;
	}
}
