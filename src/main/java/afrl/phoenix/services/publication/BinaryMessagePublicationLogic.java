package afrl.phoenix.services.publication;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for converting bytes from a {@link SocketListener} into an {@link
 * InformationPacket} with a single {@link ByteArrayMessage} for its InformationMessage.  The
 * message will contain the individual bytes passed into the logic.<br>
 * <br>
 * 
 * Related ServiceLogic classes:
 * <ul>
 * <li>{@link SocketPublicationLogic}</li>
 * <li>{@link TextMessagePublicationLogic}</li>
 * <li>{@link InformationPacketPublicationLogic}</li>
 * </ul>
 * 
 *
 */
public final class BinaryMessagePublicationLogic<M extends Message>
		implements SocketPublicationLogic<M> {
	private static final Logger LOGGER =
			LoggerFactory.getLogger(BinaryMessagePublicationLogic.class);
	/** Channel to store error message in for the UI */
	private final ErrorChannelLogger channelLogger;
	/** Topic of the information */
	private final String topic;
	/** MIME type */
	private final String mime;
	/** Format */
	private final String format;
	/** Optional Transform logic to be used. Default is null */
	private final TransformServiceLogic<M, M> transform;
	
	/**
	 * Constructor with no optional Transform Service Logic
	 * @param topic topic of the information
	 * @param mime MIME type
	 * @param format The format of the information (e.g. XML, JSON, etc.)
	 */
	public BinaryMessagePublicationLogic(final String topic, final String mime,
			final String format) {
		this(topic, mime, format, ErrorChannelLogger.NO_ERROR_CHANNEL, null);
	}
	
	/**
	 * Constructor with specified error channel and no optional Transform Service Logic
	 * @param topic topic of the information
	 * @param mime MIME type
	 * @param format The format of the information (e.g. XML, JSON, etc.)
	 * @param errorChannel The Channel to log errors to
	 */
	public BinaryMessagePublicationLogic(final String topic, final String mime,
			final String format, final DiscardingMemoryChannel<String> errorChannel) {
		this(topic, mime, format, errorChannel, null);
	}
	
	/**
	 * Constructor with optional Transform Service Logic
	 * @param topic topic of the information
	 * @param mime MIME type
	 * @param format The format of the information (e.g. XML, JSON, etc.)
	 * @param transform The optional transform logic to use after a message is created
	 */
	public BinaryMessagePublicationLogic(final String topic, final String mime,
			final String format, final TransformServiceLogic<M, M> transform) {
		this(topic, mime, format, ErrorChannelLogger.NO_ERROR_CHANNEL, transform);
	}
	
	/**
	 * Constructor with specified error channel and optional Transform Service Logic
	 * @param topic topic of the information
	 * @param mime MIME type
	 * @param format The format of the information (e.g. XML, JSON, etc.)
	 * @param errorChannel The Channel to log errors to
	 * @param transform The optional transform logic to use after a message is created
	 */
	public BinaryMessagePublicationLogic(final String topic, final String mime,
			final String format, final DiscardingMemoryChannel<String> errorChannel,
			final TransformServiceLogic<M, M> transform) {
		// The validated values are the ones stored and later passed to getLogic() copies.
		this.topic = MetadataConstants.validateTopic(topic);
		this.mime = MetadataConstants.Mime.validate(mime);
		this.format = MetadataConstants.Format.validate(format);
		this.transform = transform;
		this.channelLogger =
				new ErrorChannelLogger(BinaryMessagePublicationLogic.class, errorChannel);
	}
	
	/**
	 * This logic has no name to keep, so the value is ignored.
	 */
	@Override
	public void setServiceName(final String serviceName) { /* Not Used */ }
	
	@Override
	public List<InformationPacket<M>> serviceAction(final SocketListener.SocketListenerData socketBytes) {
		final ByteBuffer msgData = socketBytes.getMessageData();
		/*
		 * Check if there was any message data, meaning bytes, read in from the Socket. If there
		 * was, wrap the data as a message in an InformationPacket and pass it along, through
		 * the optional Transform if one is set.
		 */
		if ((msgData == null) || (msgData.limit() == 0)) {
			final String errorMessage = "Failed to construct an InformationPacket of type "
					+ ByteArrayMessage.class.getSimpleName() + " from "
					+ socketBytes.getSource().getAddress()
					+ " with NULL or zero message bytes!";
			LOGGER.error(errorMessage);
			this.channelLogger.log(errorMessage);
		} else {
			// A cast to a type variable is not checked at runtime. M must accept ByteArrayMessage,
			// or the failure surfaces later where M is used.
			@SuppressWarnings("unchecked")
			final M message = (M) new ByteArrayMessage(socketBytes.getBytes());
			// Make sure the position is reset, should be done inside socketBytes before this
			socketBytes.getMessageData().flip();
			InformationPacket<M> packet =
					new InformationPacket<>(socketBytes.getSource(),
							new BasicInformation.Builder(topic, mime, format, message).build());
			// Without a transform the result is an immutable one-element list.
			if (this.transform == null) return Collections.singletonList(packet);
			else return this.transform.serviceAction(packet);
		}
		return null;
	}
	
	@Override
	public SocketPublicationLogic<M> getLogic() 
			throws ServiceLogic.ServiceLogicConstructionException {
		// Each copy gets its own transform through the transform's getLogic(), so transform state
		// is not shared.
		if (this.transform == null) {
			return new BinaryMessagePublicationLogic<>(this.topic, this.mime, this.format,
					this.channelLogger.getChannel());
		} else {
			return new BinaryMessagePublicationLogic<>(this.topic, this.mime, this.format,
					this.channelLogger.getChannel(), (TransformServiceLogic) this.transform.getLogic());
		}
	}
	
	@Override
	public boolean cleanup() {
		// Only the transform holds resources here.
		if (this.transform == null)	return true;
		else return this.transform.cleanup();
	}
}
