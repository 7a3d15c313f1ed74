package afrl.phoenix.services.dissemination;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TcpMessageSquirtDisseminationLogic simply attempts to send the Message object as the payload of a TCP connection.
 * This actually does NOT squirt data.  Data is sent blocking rather than non-blocking.
 */
public final class TcpMessageSquirtDisseminationLogic<M extends Message> implements DisseminationServiceLogic<M, M>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TcpMessageSquirtDisseminationLogic.class);
	/* Configuration token and helper stuff */
	private final ErrorChannelLogger channelLogger;

	public static final int BUFFER_SIZE = 5 * 1024 * 1024; /* Actually a 5MiB limit */
	/**
	 * This direct buffer of 5,242,880 bytes is allocated per instance. It holds the current
	 * message between consumers and is back at position 0 once serviceAction returns.
	 */
	private ByteBuffer buf = ByteBuffer.allocateDirect(BUFFER_SIZE);

	public static final String CONSUMER_TYPE = "TCP-SQUIRT";
	private String serviceName;
	private final UpdateConsumerList updatePolicy;

	/**
	 * Configuration method
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @throws NullPointerException for NULL input
	 */
	public TcpMessageSquirtDisseminationLogic(final UpdateConsumerList updatePolicy)
	{
		this("Standalone_TcpMessageSquirtDisseminationLogic", updatePolicy, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}

	/**
	 * Configuration method
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @param errorChannel In-memory channel to log the error messages to
	 * @throws NullPointerException for NULL input
	 */
	public TcpMessageSquirtDisseminationLogic(final UpdateConsumerList updatePolicy,
		final DiscardingMemoryChannel<String> errorChannel)
	{
		this("Standalone_TcpMessageSquirtDisseminationLogic", updatePolicy, errorChannel);
	}

	/**
	 * Configuration method
	 * @param serviceName Name of the parent Service that uses this Logic for pretty printing
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @throws NullPointerException for NULL input
	 */
	public TcpMessageSquirtDisseminationLogic(final String serviceName, final UpdateConsumerList updatePolicy)
	{
		this(serviceName, updatePolicy, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}

	/**
	 * Configuration method
	 * @param serviceName Name of the parent Service that uses this Logic for pretty printing
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @param errorChannel In-memory channel to log the error messages to
	 * @throws NullPointerException for NULL input
	 */
	public TcpMessageSquirtDisseminationLogic(final String serviceName, final UpdateConsumerList updatePolicy,
		final DiscardingMemoryChannel<String> errorChannel)
	{
		// The name goes through setServiceName, so a null or empty name is rejected the same way
		// as a later rename.
		setServiceName(serviceName);
		this.updatePolicy = updatePolicy;
		this.channelLogger = new ErrorChannelLogger(TcpMessageSquirtDisseminationLogic.class, errorChannel);
	}

	/**
	 * Cloning Constructor used within the getLogic() method
	 */
	@SuppressWarnings("unchecked")
	private TcpMessageSquirtDisseminationLogic(final TcpMessageSquirtDisseminationLogic<M> logicToClone)
	{
		// The clone shares the error channel but gets its own buffer from the field initializer,
		// so instances never write into each other's buffer.
		this.serviceName = logicToClone.serviceName;
		this.updatePolicy = logicToClone.updatePolicy;
		this.channelLogger = new ErrorChannelLogger(TcpMessageSquirtDisseminationLogic.class,
			logicToClone.channelLogger.getChannel());
	}

	@SuppressWarnings("unchecked")
	@Override
	public InformationPacket<M> serviceAction(final InformationPacket<M> packet)
	{
		/*
		 * For each ClientAddress of the supported type in the packet, open a new blocking connection, send the
		 * message and close the connection again. If the sending fails, then an error message is logged, but no other
		 * action is taken.
		 */
		if(packet.isConsumerListEmpty())
		{
			return packet;
		}

		for(ClientAddress consumer : packet.listConsumers())
		{
			if(!CONSUMER_TYPE.equals(consumer.getType()))
			{
				/* Moving without incident for unsupported consumer types */
				continue;
			}

			// The message is copied in once per packet, at the first matching consumer, and later
			// consumers reuse it. If no consumer is TCP-SQUIRT, getBytes is never called. A
			// message over BUFFER_SIZE makes put throw BufferOverflowException, which is not
			// caught in this method.
			if(buf.position() == 0)
			{
				/* If this is this case, this is the first consumer of type "CONSUMER_TYPE", so fill up the buffer */
				buf.put(packet.getInformation().getMessage().getBytes());

				if(buf.position() == 0)
				{
					/*
					 * If after the call to buf.put(), buf.position() is still 0, it means that
					 * packet.getInformation().getMessage().getBytes() returned a zero-length output, so there is
					 * nothing to send. Since the buffer should be cleared at the end of the method, it will be
					 * cleared now.
					 */
					buf.clear();

					return packet;
				}
			}

			/* Attempt to open a connection (must be blocking) and send the message */
			SocketChannel channel = null;
			try
			{
				final InetSocketAddress endpoint = new InetSocketAddress(consumer.getAddress().getHost(),
					consumer.getAddress().getPort());

				/* Open a new blocking connection to the consumer */
				channel = SocketChannel.open();
				// On a blocking channel, connect returns only once the connection is established,
				// or it throws.
				channel.configureBlocking(true);
				channel.connect(endpoint);

				/*
				 * When a call to isConnected returns true, the connection has been completely established. If it does
				 * connect, then attempt to send the message; the channel is closed below. A flipped view of the
				 * buffer is sent to each connected consumer, so a failed write leaves the buffer whole for the next.
				 */
				if(channel.isConnected())
				{
					// duplicate shares content but not position, so buf keeps its position and the
					// next consumer skips the refill.
					final ByteBuffer message = buf.duplicate().flip();

					/* Attempt to send as many bytes as possible */
					while(message.hasRemaining())
					{
						// A write may send fewer bytes than requested, hence the loop.
						channel.write(message);
					}

					/* Mth Possible Modify Consumer List step */
					switch(updatePolicy)
					{
					case ON_SUCCESSFUL_DELIVERY:
						// The consumer is removed only after every byte was written. A failed
						// connect or write leaves it in the list.
						packet.removeConsumer(consumer);
						break;
					default:
						break;
					}
				}
			}
			catch(final IOException | NotYetConnectedException | IllegalArgumentException e)
			{
				// Failures are logged per consumer and the loop moves on, so the packet is still
				// returned to the caller.
				final String errorMessage =
					"Message " + packet.getInformation().getID() + " not successfully sent to [" +
						consumer.getAddress().toString() + "] !  " + e.getMessage();
				LOGGER.error(errorMessage);
				channelLogger.log(errorMessage);
			}
			finally
			{
				/* If a channel was opened, close it */
				if(channel != null)
				{
					try
					{
						// A close failure is only logged and does not affect the consumer list.
						channel.close();
					}
					catch(final IOException e)
					{
						final String errorMessage =
							"Could not close to channel to [" + consumer.getAddress().toString() + "] !  " +
								e.getMessage();
						LOGGER.error(errorMessage);
						channelLogger.log(errorMessage);
					}
				}
			}
		}

		/* Regardless of if any channels were connected to, always clear the buffer so that it can be used again */
		buf.clear();

		return packet;
	}

	@Override
	public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList)
	{
		throw new UnsupportedOperationException("Method not yet implemented!");
	}

	@Override
	public void setServiceName(final String serviceName)
	{
		Objects.requireNonNull(serviceName,
			"Cannot configure TcpMessageSquirtDisseminationLogic with Service Name of NULL!");
		if(serviceName.isEmpty())
		{
			throw new IllegalArgumentException(
				"Cannot configure TcpMessageSquirtDisseminationLogic with Service Name that is Empty!");
		}

		this.serviceName = serviceName;
	}

	public String getServiceName()
	{
		return this.serviceName;
	}

	@Override
	public UpdateConsumerList getUpdateConsumerListConfig()
	{
		return this.updatePolicy;
	}

	@Override
	public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException
	{
		return new TcpMessageSquirtDisseminationLogic<M>(this);
	}

	@Override
	public boolean cleanup()
	{
		return true;
	}
}
