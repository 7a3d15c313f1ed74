package afrl.phoenix.services.publication;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.Data;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for converting bytes from a {@link SocketListener} into an {@link
 * InformationPacket} of undetermined type.  The class will expect the MIME to be
 * <i>application/octet-stream</i> unless otherwise specified in the call constructor.<br>
 * <br>
 * A configurable number of {@link TransformServiceLogic} transformations can be specified,
 * which means this logic can be used to fully process information at the publication stage.
 * The logic will cause packets to be passed to the first transformation, and then
 * transmitted in <i>serial</i> to each of the other Transforms until all are complete. The
 * last execution will result in a {@link List} of {@link InformationPacket InformationPackets}
 * that has been passed through each Transform Logic.<br>
 * <br>
 * Related ServiceLogic classes:
 * <ul>
 * <li>{@link SocketPublicationLogic}</li>
 * <li>{@link BinaryMessagePublicationLogic}</li>
 * <li>{@link TextMessagePublicationLogic}</li>
 * </ul>
 * 
 *
 */
public final class InformationPacketPublicationLogic
		implements SocketPublicationLogic<Message> {
	private static final Logger LOGGER =
			LoggerFactory.getLogger(InformationPacketPublicationLogic.class);
	/** Channel to store error message in for the UI */
	private final ErrorChannelLogger channelLogger;
	/** MIME type */
	private final String mime;
	/** Optional Transform Service Logics to be executed for each call if populated. */
	private final List<TransformServiceLogic<Message, Message>> transforms;
	/**
	 * Replaced on every call that runs transforms.
	 */
	private List<InformationPacket<Message>> packetList = new ArrayList<>();
	/**
	 * Empty until setServiceName() is called. It is only used as a prefix in log messages.
	 */
	private String serviceName = "";
	
	/**
	 * Constructor with the default MIME type of <i>application/octet-stream</i>
	 * @param transforms Optional Transform Service Logic to use at publication time
	 */
	@SafeVarargs
	public InformationPacketPublicationLogic(
			final TransformServiceLogic<Message, Message>... transforms) {
		this("application/octet-stream", ErrorChannelLogger.NO_ERROR_CHANNEL,
				Arrays.asList(transforms));
	}
	
	/**
	 * Constructor with the default MIME type of <i>application/octet-stream</i>
	 * @param errorChannel The Channel to log errors to
	 * @param transforms Optional Transform Service Logic to use at publication time
	 */
	@SafeVarargs
	public InformationPacketPublicationLogic(
			final DiscardingMemoryChannel<String> errorChannel,
			final TransformServiceLogic<Message, Message>... transforms) {
		this("application/octet-stream", errorChannel, Arrays.asList(transforms));
	}
	
	/**
	 * Constructor with specified MIME type
	 * @param mime MIME type
	 * @param transforms Optional Transform Service Logic to use at publication time
	 */
	@SafeVarargs
	public InformationPacketPublicationLogic(final String mime,
			final TransformServiceLogic<Message, Message>... transforms) {
		this(mime, ErrorChannelLogger.NO_ERROR_CHANNEL, Arrays.asList(transforms));
	}
	
	/**
	 * Constructor with specified MIME type and Error Logger
	 * @param mime MIME type
	 * @param errorChannel The Channel to log errors to
	 * @param transforms Optional Transform Service Logic to use at publication time
	 */
	@SafeVarargs
	public InformationPacketPublicationLogic(final String mime,
			final DiscardingMemoryChannel<String> errorChannel,
			final TransformServiceLogic<Message, Message>... transforms) {
		this(mime, errorChannel, Arrays.asList(transforms));
	}
	
	/**
	 * Constructor with specified MIME type
	 * @param mime MIME type
	 * @param transforms Optional Transform Service Logic to use at publication time
	 */
	public InformationPacketPublicationLogic(final String mime,
			final List<TransformServiceLogic<Message, Message>> transforms) {
		this(mime, ErrorChannelLogger.NO_ERROR_CHANNEL, transforms);
	}
	
	/**
	 * Constructor with specified Error Logger
	 * 
	 * @param mime MIME type
	 * @param errorChannel The Channel to log errors to
	 * @param transforms Optional Transform Service Logic to use at publication time
	 * 
	 * @throws NullPointerException if transforms or any of its elements are null
	 */
	public InformationPacketPublicationLogic(final String mime,
			final DiscardingMemoryChannel<String> errorChannel,
			final List<TransformServiceLogic<Message, Message>> transforms) {
		this.mime = MetadataConstants.Mime.validate(mime);
		// A null list throws NullPointerException here.
		if (transforms.isEmpty()) {
			this.transforms = Collections.emptyList();
		} else {
			for (TransformServiceLogic<Message, Message> logic : transforms) {
				Objects.requireNonNull(logic,
						"Cannot initialize with a NULL PipelinePacketsLogic!");
			}
			// The given list is kept as it is, not copied. For the varargs constructors it is the
			// fixed-size view from Arrays.asList.
			this.transforms = transforms;
		}
		this.channelLogger =
				new ErrorChannelLogger(InformationPacketPublicationLogic.class, errorChannel);
	}

	/**
	 * Sets the identification name for this Logic. Not needed for the logic to execute.
	 * @pre serviceName is not null
	 * @post the name of this SocketPublicationLogic is set, can not be empty or null
	 * @param serviceName The name to identify this ServiceLogic
	 * @throws NullPointerException if serviceName is null
	 * @throws IllegalArgumentException if serviceName is blank
	 */
	@Override
	public void setServiceName(String serviceName) {
		Objects.requireNonNull(serviceName, "Service Name cannot be NULL!");
    // Unlike UdpPacketDisseminationLogic, a name of only whitespace is also rejected.
    if (serviceName.trim().isEmpty())
        throw new IllegalArgumentException("Service Name cannot be Empty!");
    this.serviceName = serviceName;
	}

	@Override
	public boolean cleanup() { return true; }

	@Override
	public List<InformationPacket<Message>> serviceAction(SocketListener.SocketListenerData socketBytes) {
		InformationPacket<Message> packet = null;
		try {
			// Only the two packet MIME types get a fixed decoding. Any other value, including the
			// default application/octet-stream, uses the guessing order below.
			switch (this.mime) {
				case "application/afrl-nimble-packet":
					packet = InformationPacket.valueOf(socketBytes.getBytes());
					break;
				case "application/afrl-nimble-packet+json":
					if ((socketBytes.getMessageText() != null) && (socketBytes.getMessageText()
									.length() != 0)) {
						packet = InformationPacket.valueOf(socketBytes.getMessageText());			
					} else if (socketBytes.getMessageData().limit() != 0) {
						// decode() reads from position to limit and moves position to limit.
						packet = InformationPacket.valueOf(StandardCharsets.UTF_8
								.decode(socketBytes.getMessageData()).toString());
					} else {
						LOGGER.error(this.serviceName+"_InformationPacketPublicationLogic had "
								+ "insufficient data to deserialize into an InformationPacket!");
					}
					break;
				default:
					/*
					 * Since the mime is not known, try the MessageText first, then the
					 * MessageData as binary, and finally the MessageData as JSON text.
					 */
					if ((socketBytes.getMessageText() != null) && (socketBytes.getMessageText()
									.length() != 0)) {
						packet = InformationPacket.valueOf(socketBytes.getMessageText());			
					} else if (socketBytes.getMessageData().limit() != 0) {
						try {
							packet = InformationPacket.valueOf(socketBytes.getBytes());
						} catch (Data.DataBindingException | IllegalArgumentException ex) {
							/*
							 * If there is an Exception with binary data, it might actually
							 * be a plain-text JSON message held in the MessageData field.
							 */
							socketBytes.getMessageData().flip();
							packet = InformationPacket.valueOf(StandardCharsets.UTF_8
									.decode(socketBytes.getMessageData()).toString());
						}
					} else {
						LOGGER.error(this.serviceName+"_InformationPacketPublicationLogic "
								+ "had insufficient data to deserialize into an "
								+ "InformationPacket!");
					}
					break;
			}
		} catch (Data.DataBindingException | IllegalArgumentException e) {
			final String errorMessage = this.serviceName
					+ "_InformationPacketPublicationLogic failed to deserialize an "
					+ "InformationPacket" + e.getMessage();
			LOGGER.error(errorMessage);
			this.channelLogger.log(errorMessage);
		}
		// Runs on success and failure alike, so later readers of the buffer start at position 0.
		socketBytes.getMessageData().flip();
		if (packet == null)	return null; // Nothing else to do
		// Without transforms the result is an immutable one-element list.
		if (this.transforms.isEmpty())	return Collections.singletonList(packet); // Skip Transforms
		// Else to do Transformations
		this.packetList = new ArrayList<>(); // A fresh list to pass between Transforms; a Transform may keep the last one
		this.packetList.add(packet);
		// Transforms run in list order. Each one receives the previous one's output and may return
		// a different number of packets.
		for (TransformServiceLogic<Message, Message> transform : this.transforms) {
			this.packetList = transform.serviceAction(this.packetList); // Update List
		}
		return this.packetList;
	}

	@Override
	public SocketPublicationLogic<Message> getLogic()
			throws ServiceLogic.ServiceLogicConstructionException {
		// The copy starts with an empty service name, since only the MIME type, error channel and
		// cloned transforms are passed on.
		if (transforms.isEmpty()) {
			// No transforms are given, so this goes through the varargs constructor with an empty
			// list.
			return new InformationPacketPublicationLogic(this.mime,
					this.channelLogger.getChannel());
		} else {
			List<TransformServiceLogic<Message, Message>> transformsList =
					new ArrayList<>(transforms.size());
			for (TransformServiceLogic<Message, Message> transformLogic : transforms) {
				// Each transform is copied with its own getLogic(), so copies never share
				// transform state.
				transformsList.add((TransformServiceLogic) transformLogic.getLogic());
			}
			return new InformationPacketPublicationLogic(this.mime,
					this.channelLogger.getChannel(), transformsList);
		}
	}
}
