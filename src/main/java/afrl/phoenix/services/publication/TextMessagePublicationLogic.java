package afrl.phoenix.services.publication;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic to decode and handle simple text messages coming in on a socket listener.  The constructor
 * arguments determine the TextMessage.
 */
public final class TextMessagePublicationLogic<M extends Message> implements SocketPublicationLogic<M> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TextMessagePublicationLogic.class);

    /**
     * The data lifecycle channel logger that will log any error messages to the lifecycle channel.
     */
    private final ErrorChannelLogger channelLogger;
    /**
     * The CharSet used to create the StringMessages from raw byte input.
     */
    private final Charset messageCharset;
    /**
     * The string topic.
     */
    private final String topic;
    /**
     * The string mime.
     */
    private final String mime;
    /**
     * The string format.
     */
    private final String format;
    /**
     * The optional transformation logic applied to each packet.
     */
    private final TransformServiceLogic<M, M> transform;

    /**
     * Constructor for the text message handler.  The topic, mime, and format will be used in creating a basic
     * information packet type for the text message.
     *
     * @param topic          The string topic.
     * @param mime           The string mime.
     * @param messageCharset The CharSet used to create the StringMessages from raw byte input.
     * @param format         The string format.
     */
    public TextMessagePublicationLogic(final String topic,
                                         final String mime,
                                         final Charset messageCharset,
                                         final String format) {
        // This uses no error channel and no transform.
        this(topic, mime, messageCharset, format, ErrorChannelLogger.NO_ERROR_CHANNEL, null);
    }

    /**
     * Constructor for the text message handler.  The topic, mime, and format will be used in creating a basic
     * information packet type for the text message.
     *
     * @param topic          The string topic.
     * @param mime           The string mime.
     * @param messageCharset The CharSet used to create the StringMessages from raw byte input.
     * @param format         The string format.
     * @param errorChannel   The channel for error messages.
     */
    public TextMessagePublicationLogic(final String topic,
                                         final String mime,
                                         final Charset messageCharset,
                                         final String format,
                                         final DiscardingMemoryChannel<String> errorChannel) {
        this(topic, mime, messageCharset, format, errorChannel, null);
    }

    /**
     * Constructor for the text message handler.  The topic, mime, and format will be used in creating a basic
     * information packet type for the text message.
     *
     * @param topic          The string topic.
     * @param mime           The string mime.
     * @param messageCharset The CharSet used to create the StringMessages from raw byte input.
     * @param format         The string format.
     * @param transform      The transformation logic that you will process the messages through.
     */
    public TextMessagePublicationLogic(final String topic,
                                         final String mime,
                                         final Charset messageCharset,
                                         final String format,
                                         final TransformServiceLogic<M, M> transform) {
        this(topic, mime, messageCharset, format, ErrorChannelLogger.NO_ERROR_CHANNEL, transform);
    }

    /**
     * Constructor for the text message handler.  The topic, mime, and format will be used in creating a basic
     * information packet type for the text message.
     *
     * @param topic          The string topic.
     * @param mime           The string mime.
     * @param messageCharset The CharSet used to create the StringMessages from raw byte input.
     * @param format         The string format.
     * @param errorChannel   The error channel.
     * @param transform      The transformation logic that you will process the messages through.
     */
    public TextMessagePublicationLogic(final String topic,
                                         final String mime,
                                         final Charset messageCharset,
                                         final String format,
                                         final DiscardingMemoryChannel<String> errorChannel,
                                         final TransformServiceLogic<M, M> transform) {

        // The charset is checked first. The topic, mime and format fields hold whatever the
        // MetadataConstants validators return. The transform may be null, which means packets are
        // published untransformed.
        Objects.requireNonNull(messageCharset, "Charset not allowed to be NULL!");
        this.messageCharset = messageCharset;
        this.topic = MetadataConstants.validateTopic(topic);
        this.mime = MetadataConstants.Mime.validate(mime);
        this.format = MetadataConstants.Format.validate(format);
        this.transform = transform;
        // The raw channel is kept by the logger so that getLogic can hand the same error channel
        // to each copy.
        this.channelLogger = new ErrorChannelLogger(TextMessagePublicationLogic.class, errorChannel);
    }

    /**
     * The service name is not used by this logic.
     */
    @Override
    public void setServiceName(final String serviceName) {
    }

    @Override
    public boolean cleanup() {
        // Without a transform there is nothing to release, so cleanup always succeeds.
        if(transform == null ){
            return true;
        }
        return transform.cleanup();
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final SocketListener.SocketListenerData socketBytes) {
        //Try to create a String IP from either the decoded string or the bytes that are set.
        CharSequence msgText;
        // Already-decoded text takes priority over the raw bytes.
        if (socketBytes.getMessageText() != null) {
            msgText = socketBytes.getMessageText();
            if (msgText.length() == 0) {
                final String errorMessage = "Failed to construct an InformationPacket of type TextMessage from " +
                        socketBytes.getSource().getAddress() + " with zero message text!";
                //LOG and alert the error channel as well
                LOGGER.error(errorMessage);
                channelLogger.log(errorMessage);
                // Rejected input yields null rather than an empty list.
                return null;
            }
        } else {
            //check if the source data was bad
            final ByteBuffer msgData = socketBytes.getMessageData();
            // Only a zero limit is rejected here. A buffer with nothing remaining decodes to empty
            // text and is caught by the blank check below.
            if (msgData == null || msgData.limit() == 0) {
                final String errorMessage = "Failed to construct an InformationPacket of type TextMessage from " +
                        socketBytes.getSource().getAddress() + " with NULL or zero message bytes!";

                //LOG and alert the error channel as well
                LOGGER.error(errorMessage);
                channelLogger.log(errorMessage);
                return null;
            }

            //use the byte buffer to create the message text.
            msgText = messageCharset.decode(msgData);
            // decode leaves the position at the limit. flip then makes the bytes readable again
            // from index 0 up to that same limit.
            socketBytes.getMessageData().flip(); //reset buffer position after decoding.
        }

        String msg = msgText.toString();
        // Whitespace-only text is rejected. Accepted text goes into the packet untrimmed, so
        // leading and trailing whitespace are kept.
        if (msg.trim().isEmpty()) {
            final String errorMessage = "Failed to construct an InformationPacket of type TextMessage from " +
                    socketBytes.getSource().getAddress() + " with NULL or Empty message text!";

            //LOG and alert the error channel as well
            LOGGER.error(errorMessage);
            channelLogger.log(errorMessage);
            return null;
        }

        //the built information is untyped, so the packet is assumed to carry messages of type M.
        @SuppressWarnings("unchecked")
        InformationPacket<M> packet =  new InformationPacket<M>(socketBytes.getSource(),
                new BasicInformation.Builder(
                        topic,
                        mime,
                        format,
                    new StringMessage(msgText, messageCharset)).build());
        //if there is no transform, return the information packet directly
        if(transform == null) {
            // An unmodifiable one-element list is returned.
            return Collections.singletonList(packet);
        }else{
            //else process the information packet through the transformservice logic before returning
            //the output packet to the publication service
            return transform.serviceAction(packet);
        }
    }

    /**
     * Each call builds a fresh instance that shares this one's error channel. When there is a
     * transform, the copy gets its own copy of that transform through getLogic, cast unchecked to
     * the same types.
     */
    @Override
    public SocketPublicationLogic<M> getLogic()
            throws ServiceLogic.ServiceLogicConstructionException {
        if(transform == null) {
            return new TextMessagePublicationLogic<M>(
                    topic,
                    mime,
                    messageCharset,
                    format,
                    channelLogger.getChannel());
        }else {
            return new TextMessagePublicationLogic<M>(
                    topic,
                    mime,
                    messageCharset,
                    format,
                    channelLogger.getChannel(),
                    (TransformServiceLogic<M, M>) transform.getLogic());
        }
    }
}
