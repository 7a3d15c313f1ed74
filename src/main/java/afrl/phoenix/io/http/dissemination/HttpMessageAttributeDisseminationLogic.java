package afrl.phoenix.io.http.dissemination;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.dissemination.DisseminationServiceLogic;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * This Service Logic resends the same payload {@link Message} to one or multiple Consumer
 * {@link URI}s using the HTTP/1.1 protocol.  Any of the PUT, POST, and GET verbs can be utilized
 * if configured explicitly via the {@value #HTTP_METHOD} attribute of a {@link ClientAddress}; POST is the default.
 *<br><br>
 * The path values in the {@link URI} attribute of a {@link ClientAddress} that are prepended with
 * the '${@value #ATTRIBUTE_PREFIX}' character will be replaced with actual attribute configured in
 * the {@link InformationPacket} using the short hand attribute name. If the {@link InformationPacket}
 * does not contain such an attribute, the Message is not sent to that {@link ClientAddress}.
 * <br><br>
 * This implementation utilize the asynchronous web client, {@link HttpClient}, from the Eclipse Jetty project.
 * <br><br>
 * This implementation produces the same outbound payload {@link Message} for each recipient of type
 * {@value #CONSUMER_TYPE} specified in the {@link InformationPacket}. The {@link Message} goes through the following steps:
 * <br><br><blockquote>
 * MUNGE Attributes, Reconstitute {@link URI} from the {@code ClientAddress}' {@link URI}
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{@link URI} contains placeholders for getting Attributes from the {@link InformationPacket}
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{@code Attributes} will be inserted as Strings, w/o formatting per {@link String#valueOf(Object)}
 * <br><br>
 * CREATE {@link Request} on {@link HttpClient} per specified HTTP method
 * <br><br>
 * HEADERS added:
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Content-Length and Content-Type of the payload
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;The 'From' field will be configured if set
 * <br><br>
 * SEND {@link BytesContentProvider} on {@link Request}
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Add the same Payload to every Request
 * <br>CHECK results of delivery.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Log failure
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Successful delivery: Remove Consumer on success based on {@link UpdateConsumerList} configuration
 * <br><br>
 * Continue until all ClientAddresses are processed
 * </blockquote>
 *
 * @param <M> Type of {@link Message} that this logic produces as output
 */
public final class HttpMessageAttributeDisseminationLogic<M extends Message> implements DisseminationServiceLogic<M,M> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(HttpMessageAttributeDisseminationLogic.class);

    private final ErrorChannelLogger channelLogger;

    public static final String CONSUMER_TYPE = "HTTP-MA";
    public static final String DEFAULT_SERVICE_NAME =
            "Standalone_HttpMessageAttributeDisseminationLogic";
    public static final int DEFAULT_REQUEST_BUFFER_SIZE_IN_BYTES = 8000;
    public static final int MINIMUM_REQUEST_BUFFER_SIZE_IN_BYTES = 4096;
    public static final String ATTRIBUTE_PREFIX = "$";
    public static final String HTTP_METHOD = "HTTP_METHOD";

    // GET can provide a response with Content if responder's endpoint configured properly
    public enum Method {PUT, POST, GET}
    public static final String DEFAULT_HTTP_METHOD = HttpMethod.POST.toString();


    // Name of the Service in which this logic is deployed
    private String serviceName;


    // Indicates whether {@code serviceAction} will remove ClientAddress objects from the
    //{@link InformationPacket#listConsumers()} list when a delivery is successful.
    // Will never touch the list of ClientAddresses for failed deliveries
    private final UpdateConsumerList updatePolicy;

    // Working components to reduce GC overhead, creating new objects each time is overkill
    private final String httpHeaderFromField;
    /**
     * These scratch objects are reused across calls without any locking, so one instance must not
     * serve concurrent callers. getLogic hands out a separate instance with its own client and
     * buffers.
     */
    private final HttpClient client = new HttpClient();
    private final Map<URI, List<String>> uriAttributes = new HashMap<>();
    private final Map<String, String> prefixedAttributes = new HashMap<>();
    private final StringBuffer uriBuilder = new StringBuffer();


    //
    // CONSTRUCTORS
    //
    /**
     * Constructor for a lightweight, no frill standalone {@code HttpMessageAttributeDisseminationLogic} using
     * the default parameter values. There will be no additional 'from' fields in the HTTP header, it will utilize the
     * default request buffer size and will never remove {@link ClientAddress} attributes
     * from the {@link InformationPacket#listConsumers()} list.
     *
     * @throws ServiceLogic.ServiceLogicConstructionException  if the Jetty {@link HttpClient} cannot be started
     */
    public HttpMessageAttributeDisseminationLogic() throws ServiceLogic.ServiceLogicConstructionException {
        this(DEFAULT_SERVICE_NAME, "", DEFAULT_REQUEST_BUFFER_SIZE_IN_BYTES, UpdateConsumerList.NEVER,
                ErrorChannelLogger.NO_ERROR_CHANNEL);
    }


    /**
     * Constructor for a lightweight, no frill standalone {@code HttpMessageAttributeDisseminationLogic} using
     * the default parameter values. There will be no additional 'from' fields in the HTTP header, it will utilize the
     * default request buffer size.  {@link ClientAddress} attributes are
     * removed from the {@link InformationPacket#listConsumers()} list per the {@link UpdateConsumerList} update policy
     * configuration.
     *
     * @param   updatePolicy    {@link UpdateConsumerList} value indicating at what point a {@link ClientAddress}
     *                          may be removed from the {@link InformationPacket#listConsumers()} list
     * @param   errorChannel    channel to receive any errors related to processing or any Exceptions thrown
     *
     * @throws ServiceLogic.ServiceLogicConstructionException  if the Jetty {@link HttpClient} cannot be started
     */
    public HttpMessageAttributeDisseminationLogic(UpdateConsumerList updatePolicy,
                                                  DiscardingMemoryChannel<String> errorChannel) throws
            ServiceLogic.ServiceLogicConstructionException {
        this(DEFAULT_SERVICE_NAME, "", DEFAULT_REQUEST_BUFFER_SIZE_IN_BYTES, updatePolicy, errorChannel);
    }


    /**
     * Constructor for a fully configured {@code HttpMessageAttributeDisseminationLogic}
     * that will submit the same {@link Message} content to all {@link ClientAddress}es.
     *
     * @param   serviceName     Name of the service logic where it is to be deployed
     * @param   httpHeaderFromField any values to set in the "FROM" field in the HTTP header
     * @param   requestBufferSizeInBytes    the size of the bytebuffer in Bytes used to process the HTTP request
     * @param   updatePolicy    {@link UpdateConsumerList} value indicating at what point a {@link ClientAddress}
     *                          may be removed from the {@link InformationPacket#listConsumers()} list
     *
     * @throws ServiceLogic.ServiceLogicConstructionException   -- if the Jetty {@link HttpClient} cannot be started
     */
    public HttpMessageAttributeDisseminationLogic(String serviceName, String httpHeaderFromField,
                                                  int requestBufferSizeInBytes, UpdateConsumerList updatePolicy) throws
            ServiceLogic.ServiceLogicConstructionException {
        this(serviceName, httpHeaderFromField, requestBufferSizeInBytes, updatePolicy, ErrorChannelLogger.NO_ERROR_CHANNEL);
    }

    /**
     * Constructor for a fully configured {@code HttpMessageAttributeDisseminationLogic}
     * that will submit the same {@link Message} content to all {@link ClientAddress}es.
     *
     * @param   serviceName     Name of the service logic where it is to be deployed
     * @param   httpHeaderFromField any values to set in the "FROM" field in the HTTP header
     * @param   requestBufferSizeInBytes    the size of the bytebuffer in Bytes used to process the HTTP request
     * @param   updatePolicy    {@link UpdateConsumerList} value indicating at what point a {@link ClientAddress}
     *                          may be removed from the {@link InformationPacket#listConsumers()} list
     * @param   errorChannel    channel to receive any errors related to processing or any Exceptions thrown
     *
     * @throws ServiceLogic.ServiceLogicConstructionException   -- if the Jetty {@link HttpClient} cannot be started
     */
    public HttpMessageAttributeDisseminationLogic(String serviceName, String httpHeaderFromField,
                                                  int requestBufferSizeInBytes, UpdateConsumerList updatePolicy,
                                                  DiscardingMemoryChannel<String> errorChannel) throws
            ServiceLogic.ServiceLogicConstructionException {
        setServiceName(serviceName);

        Objects.requireNonNull(httpHeaderFromField, "Cannot specify 'from' field of HTTP header as NULL!");
        this.httpHeaderFromField = httpHeaderFromField;

        // Sizes below 4096 bytes are rejected. The shorter constructors use 8000.
        if (requestBufferSizeInBytes < MINIMUM_REQUEST_BUFFER_SIZE_IN_BYTES)
            throw new IllegalArgumentException("Cannot set buffer smaller than Jetty default of " +
                    MINIMUM_REQUEST_BUFFER_SIZE_IN_BYTES + " bytes!");
        client.setRequestBufferSize(requestBufferSizeInBytes);

        // these values cannot be augmented/tuned
        client.setMaxConnectionsPerDestination(1);
        // serviceAction sends one blocking request at a time, so a single instance never needs
        // more than one connection or queued request per destination.
        client.setMaxRequestsQueuedPerDestination(1);

        this.updatePolicy = updatePolicy;

        channelLogger = new ErrorChannelLogger(HttpMessageAttributeDisseminationLogic.class, errorChannel);

        try {
            // The client is started last, after all validation, so a bad argument never leaves a
            // started client behind.
            client.start();
        } catch (Exception e ){
            String errorMessage = "HttpClient could not be started!";
            LOGGER.error(errorMessage);
            channelLogger.log(errorMessage);
            throw new ServiceLogic.ServiceLogicConstructionException(errorMessage, e);
        }
    }


    @Override
    public InformationPacket<M> serviceAction(InformationPacket<M> packet) {
        // A packet with no consumers is returned unchanged without reading its Message.
        if (packet.isConsumerListEmpty()) {
            return packet;
        }
        byte[] msgBytes = null;
        String msgLengthStr = "";
        String mime = "";

        for (ClientAddress consumer : packet.listConsumers()) {
            if (CONSUMER_TYPE.equals(consumer.getType())) {
                // Only process Message delivery related attributes once.
                if (msgBytes == null) {
                    Message msg = packet.getInformation().getMessage();
                    msgBytes = msg.getBytes();
                    int msgLength = msgBytes.length;

                    // no attempt to stream payload, so an empty Message is not sent
                    if (msgLength == 0) {
                        return packet;
                    }
                    msgLengthStr = Integer.toString(msgLength);

                    mime = packet.getInformation().getMIME();
                }

                String uriString = mungeAttributesIntoUri(consumer, packet);
                if (uriString.isEmpty()) {
                    String errorMessage = "Address [" + consumer.getAddress().toString() +
                            "] could not be resolved when sending Message:" + packet.getInformation().getID() + " !";
                    LOGGER.error(errorMessage);
                    channelLogger.log(errorMessage);
                    continue;
                }
                Request req = buildHttpRequest(consumer, uriString);
                // Content-Length is the byte count as text, e.g. a 1234-byte payload gives "1234".
                req.header(HttpHeader.CONTENT_LENGTH, msgLengthStr);
                req.content(new BytesContentProvider(msgBytes), mime);
                // An empty From value means no From header is added.
                if (!httpHeaderFromField.isEmpty()) {
                    req.getHeaders().add(HttpHeader.FROM, httpHeaderFromField);
                }

                String resultString = "";
                try {
                    ContentResponse result = req.send();
                    int status = result.getStatus();
                    // Only statuses 200 to 299 count as delivered. Any other status, including
                    // 3xx, is logged as a failure and the consumer is kept.
                    if ((status >= HttpStatus.OK_200) && (status < HttpStatus.MULTIPLE_CHOICES_300)) {
                        switch (updatePolicy) {
                            case ON_SUCCESSFUL_DELIVERY:
                                // This case falls through into the empty NEVER and default cases,
                                // so removal is its only effect.
                                packet.removeConsumer(consumer);
                            case NEVER:
                            default:
                        }
                    } else {
                        resultString = result.getReason();
                        String errorMessage = "Message " + packet.getInformation().getID() +
                                " not successfully sent to [" + uriString + "] !  " + resultString;
                        LOGGER.error(errorMessage);
                        channelLogger.log(errorMessage);
                    }
                } catch (InterruptedException e) {
                    // Resetting the interrupt status lets callers handle this upstack.
                    Thread.currentThread().interrupt();
                } catch (TimeoutException | ExecutionException e) {
                    resultString += " : " + e.getMessage();
                    String errorMessage = "Message " + packet.getInformation().getID() +
                            " not successfully sent to [" + uriString + "] !  " + resultString;
                    LOGGER.error(errorMessage);
                    channelLogger.log(errorMessage);
                }
            }
        }
        return packet;
    }


    protected String mungeAttributesIntoUri(ClientAddress consumer, InformationPacket<M> packet) {
        // The buffer is cleared and refilled with the consumer's full address on every call, so
        // nothing from the previous consumer carries over.
        uriBuilder.delete(0, uriBuilder.length());
        uriBuilder.append(consumer.getAddress());

        List<String> attributeNames = uriAttributes.get(consumer.getAddress());
        // Crossing fingers that multiple attributes won't have the same value else substring could be wrong
        if (attributeNames == null) {
            attributeNames = new ArrayList<>();
            // Only whole path segments starting with "$" count as tokens. A "$" inside a segment,
            // in the host or in the query string is left as it is.
            String[] pathElements = consumer.getAddress().getPath().split("/");

            for (String element : pathElements) {
                if (element.startsWith(ATTRIBUTE_PREFIX)) {
                    String attributeName = prefixedAttributes.get(element);
                    if (attributeName == null) {
                        // Drops the one-character prefix, so "$id" becomes the attribute name
                        // "id". The mapping is kept in prefixedAttributes for later calls.
                        attributeName = element.substring(1);
                        prefixedAttributes.put(element, attributeName);
                    }
                    attributeNames.add(attributeName);
                }
            }
        }

        // if there's no tokenized URL path, don't bother executing this block
        int startIndex = 0;
        for (String name : attributeNames) {
            int index = uriBuilder.indexOf(ATTRIBUTE_PREFIX + name, startIndex); // the token starts with its prefix

            // if our Message doesn't contain enough info, then its not a valid Message
            String attrValue = String.valueOf((Object) packet.getAttribute(name));
            if (attrValue.equals("null")) {
                return "";
            }
            uriBuilder.replace(index, index + name.length() + 1, attrValue);

            // Searching resumes after the inserted value, so tokens are replaced left to right in
            // path order. Text that came from a value is never rescanned as a token.
            startIndex = index + attrValue.length();
        }

        return uriBuilder.toString();
    }


    protected Request buildHttpRequest(ClientAddress consumer, String address) {
        // The method comes from the consumer's HTTP_METHOD attribute. An unknown name makes
        // fromString return null and falls back to POST. A recognized verb other than PUT, POST or
        // GET also gets POST.
        HttpMethod method = HttpMethod.fromString(consumer.getAttribute(HTTP_METHOD, DEFAULT_HTTP_METHOD));

        if (method == null) {
            return client.POST(address);
        }

        switch(method) {
            case PUT:   return client.newRequest(address).method(HttpMethod.PUT);
            case POST:  return client.POST(address);
            // newRequest uses Jetty's default method, GET.
            case GET:   return client.newRequest(address);
            default:    return client.POST(address);
        }
    }

    // never attempt to stream the List-based version
    @Override
    public List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> packetList) {
        // Each packet is changed in place and the same list is returned; no packet is dropped from
        // it.
        for (InformationPacket<M> packet : packetList) {
            serviceAction(packet);
        }

        return packetList;
    }


    @Override
    public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // The copy shares this configuration and error channel but starts its own HttpClient,
        // which its own cleanup must later stop. It throws if that client cannot start.
        return new HttpMessageAttributeDisseminationLogic<>(serviceName, httpHeaderFromField,
                client.getRequestBufferSize(), updatePolicy, channelLogger.getChannel());
    }


    /**
     * Safe way to set the 'Service Name' of this {@link HttpMessageAttributeDisseminationLogic}.
     *
     * @param serviceName  Name of the service; must be neither NULL nor Empty
     */
    @Override
    public void setServiceName(String serviceName) {
        Objects.requireNonNull(serviceName, "Cannot configure HttpMessageDisseminationLogic with "
                + "Service Name of NULL!");
        // A name made only of whitespace is rejected as well as an empty one. The constructor
        // calls this first, so a bad name fails before the client is configured.
        if (serviceName.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot configure HttpMessageDisseminationLogic with "
                    + "Service Name that is Empty!");
        }

        this.serviceName = serviceName;
    }


    @Override
    public UpdateConsumerList getUpdateConsumerListConfig() {
        return updatePolicy;
    }


    @Override
    public boolean cleanup() {
        // A failure to stop is reported by returning false rather than by throwing.
        boolean success = true;

        try {
            client.stop();
        } catch (Exception e ){
            String errorMessage = "HttpClient could not be stopped!  " + e.getMessage();
            LOGGER.error(errorMessage);
            channelLogger.log(errorMessage);
            success = false;
        }

        return success;
    }
}
