package afrl.phoenix.services.dissemination;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.util.MapUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UdpMessageDisseminationLogic simply attempts to send the Message object as the payload of a UDP connection. Note that
 * it makes absolutely no effort to ensure or detect out of order, duplicate, or packet loss on the UDP stream. If the
 * application requires reliable delivery, then this implementation is not sufficient!
 */
public final class UdpMessageDisseminationLogic<M extends Message> implements DisseminationServiceLogic<M, M>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(UdpMessageDisseminationLogic.class);

	private final ErrorChannelLogger channelLogger;

	public static final String CONSUMER_TYPE = "UDP";
	private Map<ClientAddress, DatagramChannel> channelMap = new HashMap<ClientAddress, DatagramChannel>();
	/**
	 * This is at least 1, enforced by the constructor, and the cache never holds more channels
	 * than this.
	 */
	private final int maxChannelCacheSize;

	/* Use the maximum size of an UDP packet (65535 total bound) minus the 20 bytes for the IP header minus the 8 bytes
	 * for the UDP header */
	public static final int BUFFER_SIZE = 65535 - 20 - 8;
	/**
	 * BUFFER_SIZE is 65535 - 20 - 8 = 65507 bytes. The buffer is shared by all consumers of one
	 * packet and reset at the end of each call.
	 */
	private ByteBuffer buf = ByteBuffer.allocateDirect(BUFFER_SIZE);

	private String serviceName;
	private final UpdateConsumerList updatePolicy;

	/**
	 * Configuration method
	 * @param maxChannelCacheSize Maximum number of DatagramChannels to track at once
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @throws NullPointerException for NULL input
	 * @throws IllegalArgumentException Channel Cache cannot be less than 1!
	 */
	public UdpMessageDisseminationLogic(final int maxChannelCacheSize, final UpdateConsumerList updatePolicy)
	{
		this("Standalone_UdpMessageDisseminationLogic", maxChannelCacheSize, updatePolicy,
			ErrorChannelLogger.NO_ERROR_CHANNEL);
	}

	/**
	 * Configuration method
	 * @param maxChannelCacheSize Maximum number of DatagramChannels to track at once
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @param errorChannel In-memory channel to log the error messages to
	 * @throws NullPointerException for NULL input
	 * @throws IllegalArgumentException Channel Cache cannot be less than 1!
	 */
	public UdpMessageDisseminationLogic(final int maxChannelCacheSize, final UpdateConsumerList updatePolicy,
		final DiscardingMemoryChannel<String> errorChannel)
	{
		this("Standalone_UdpMessageDisseminationLogic", maxChannelCacheSize, updatePolicy, errorChannel);
	}

	/**
	 * Configuration method
	 * @param serviceName Name of the parent Service that uses this Logic for pretty printing
	 * @param maxChannelCacheSize Maximum number of DatagramChannels to track at once
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @throws NullPointerException for NULL input
	 * @throws IllegalArgumentException Channel Cache cannot be less than 1!
	 */
	public UdpMessageDisseminationLogic(final String serviceName, final int maxChannelCacheSize,
		final UpdateConsumerList updatePolicy)
	{
		this(serviceName, maxChannelCacheSize, updatePolicy, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}

	/**
	 * Configuration method
	 * @param serviceName Name of the parent Service that uses this Logic for pretty printing
	 * @param maxChannelCacheSize Maximum number of DatagramChannels to track at once
	 * @param updatePolicy Preferred method for updating the consumer list
	 * @param errorChannel In-memory channel to log the error messages to
	 * @throws NullPointerException for NULL input
	 * @throws IllegalArgumentException Channel Cache cannot be less than 1!
	 */
	public UdpMessageDisseminationLogic(final String serviceName, final int maxChannelCacheSize,
		final UpdateConsumerList updatePolicy, final DiscardingMemoryChannel<String> errorChannel)
	{
		/* Deal with simple configuration elements */
		setServiceName(serviceName);
		// A limit of zero or less would leave no room to cache even the channel just opened.
		if(maxChannelCacheSize < 1)
		{
			throw new IllegalArgumentException("Channel Cache cannot be less than 1!");
		}
		this.maxChannelCacheSize = maxChannelCacheSize;
		this.updatePolicy = updatePolicy;

		/* Configure helper elements */
		this.channelLogger = new ErrorChannelLogger(UdpMessageDisseminationLogic.class, errorChannel);
	}

	/**
	 * Cloning Constructor used within the getLogic() method
	 */
	@SuppressWarnings("unchecked")
	private UdpMessageDisseminationLogic(final UdpMessageDisseminationLogic<M> logicToClone)
	{
		this.serviceName = logicToClone.serviceName;
		// The clone gets its own map, but its entries refer to the same DatagramChannel objects as
		// the source. Its buffer is a new one from the field initializer.
		this.channelMap = new HashMap<ClientAddress, DatagramChannel>(logicToClone.channelMap);
		this.maxChannelCacheSize = logicToClone.maxChannelCacheSize;
		this.updatePolicy = logicToClone.updatePolicy;
		this.channelLogger =
			new ErrorChannelLogger(UdpMessageDisseminationLogic.class, logicToClone.channelLogger.getChannel());
	}

	@SuppressWarnings("unchecked")
	@Override
	public InformationPacket<M> serviceAction(final InformationPacket<M> packet)
	{
		/*
		 * First step is to check that the Message of this packet is small enough to fit in a single UDP packet.
		 */
		if(packet.getInformation().getMessage().estimateMemoryFootprintInBytes() > BUFFER_SIZE)
		{
			final String errorMessage =
				"Could not send Message " + packet.getInformation().getID() +
					" as it was too large to fit in an UDP packet!";
			LOGGER.error(errorMessage);
			channelLogger.log(errorMessage);

			return packet;
		}

		/*
		 * For each ClientAddress in the packet, see if there is an open channel. If there is not, attempt to open one
		 * that will be remembered in the map as a connected datagram channel. Once a channel is obtained, send the
		 * message. If the sending fails, then an error message is logged and the channel is dropped from the map.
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

			// The buffer is filled once per packet, at the first UDP consumer, and later consumers
			// reuse the bytes.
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

			// Channels are keyed by ClientAddress, so a consumer from an earlier packet reuses its
			// connected channel.
			DatagramChannel channel = channelMap.get(consumer);
			if(channel == null)
			{
				try
				{
					final InetSocketAddress endpoint = new InetSocketAddress(consumer.getAddress().getHost(),
						consumer.getAddress().getPort());

					/* Create a new channel, connect it, and add it to the map */
					channel = DatagramChannel.open();
					// Connecting fixes the remote end so that write can be used. A datagram
					// connect involves no handshake.
					channel.connect(endpoint);

					// The eviction happens before insertion, so the size never exceeds
					// maxChannelCacheSize. With a limit of 2 and 2 cached, one is removed and
					// closed, and adding the new one makes 2 again. It happens only once the new
					// connect has succeeded.
					if(channelMap.size() + 1 > maxChannelCacheSize)
					{
						/* Clear out one random entry to make room */
						DatagramChannel removedChannel = MapUtils.removeRandomMapEntry(channelMap, maxChannelCacheSize);
						try
						{
							removedChannel.close();
						}
						catch(IOException | SecurityException e)
						{
							final String errorMessage =
								"Connection to address [" + consumer.getAddress().toString() +
									"] could not be closed " + e.getMessage();
							LOGGER.error(errorMessage);
							channelLogger.log(errorMessage);
						}
					}

					/* Add the newly connected channel to the cache */
					channelMap.put(consumer, channel);
				}
				catch(final IllegalArgumentException e)
				{
					final String errorMessage =
						"Address [" + consumer.getAddress().toString() + "] could not be resolved when sending Message:" +
							packet.getInformation().getID() + " !  " + e.getMessage();
					LOGGER.error(errorMessage);
					channelLogger.log(errorMessage);
				}
				catch(final IOException | SecurityException e)
				{
					final String errorMessage =
						"Connection to address [" + consumer.getAddress().toString() +
							"] could not be established when sending Message:" + packet.getInformation().getID() +
							" !  " + e.getMessage();
					LOGGER.error(errorMessage);
					channelLogger.log(errorMessage);
				}

				/* A channel that could not connect is closed, not cached */
				if(channel != null && !channel.isConnected())
				{
					try
					{
						channel.close();
					}
					catch(final IOException e)
					{
						LOGGER.error("Connection to address [" + consumer.getAddress().toString() + "] could not be closed " + e.getMessage());
					}
				}
			}
			/*
			 * When a call to isConnected returns true, the channel is connected to the consumer. If it is, attempt to
			 * send the message; the channel stays cached for later messages. The buffer is only flipped once a
			 * connected channel exists.
			 */
			if(channel != null && channel.isConnected())
			{
				try
				{
					// The buffer is flipped again for each consumer. After a full write the
					// position equals the old limit, so flip restores position 0 with the same
					// limit.
					buf.flip();

					/* Attempt to send as many bytes as possible */
					int bytesSent = 0;
					while(buf.hasRemaining())
					{
						// A DatagramChannel sends a datagram whole, so this loop normally runs
						// once.
						bytesSent += channel.write(buf);
					}

					/* Additional checking to see if all of the bytes remaining were actually picked up */
					if(buf.position() != bytesSent)
					{
						final String errorMessage =
							"Message " + packet.getInformation().getID() + " not completely written to [" +
								consumer.getAddress().toString() + "] !";
						LOGGER.error(errorMessage);
						channelLogger.log(errorMessage);
						continue;
					}

					/* If the UDP channel has perceived success, Mth Possible Modify Consumer List step */
					switch(updatePolicy)
					{
					case ON_SUCCESSFUL_DELIVERY:
						packet.removeConsumer(consumer);
						break;
					case NEVER:
					default:
						break;
					}
				}
				catch(final IOException | NotYetConnectedException e)
				{
					final String errorMessage =
						"Message " + packet.getInformation().getID() + " not successfully sent to [" +
							consumer.getAddress().toString() + "] !";
					LOGGER.error(errorMessage);
					channelLogger.log(errorMessage);

					/* Remove the channel from the cache as it failed */
					try
					{
						// The entry is removed from the map before close, so a failing close still
						// leaves no stale entry.
						channelMap.remove(consumer);
						channel.close();
					}
					catch(final IOException e1)
					{
						final String errorMessage1 =
							"Could not close to channel to [" + consumer.getAddress().toString() + "] !  " +
								e1.getMessage();
						LOGGER.error(errorMessage1);
						channelLogger.log(errorMessage1);
					}
				}
			}
		}

		/* Regardless of if any channels were connected to, always clear the buffer so it can be used again */
		buf.clear();
		return packet;
	}

	@Override
	public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationPacketList)
	{
		/* Go through and call the 1:1 case on each */
		for(InformationPacket<M> packet : informationPacketList)
		{
			// Each packet is changed in place, so the same list is returned.
			serviceAction(packet);
		}

		return informationPacketList;
	}

	@Override
	public void setServiceName(final String serviceName)
	{
		Objects.requireNonNull(serviceName,
			"Cannot configure UdpMessageDisseminationLogic with Service Name of NULL!");
		if(serviceName.isEmpty())
		{
			throw new IllegalArgumentException(
				"Cannot configure UdpMessageDisseminationLogic with Service Name that is blank!");
		}

		this.serviceName = serviceName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	@Override
	public UpdateConsumerList getUpdateConsumerListConfig()
	{
		return this.updatePolicy;
	}

	@Override
	public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException
	{
		return new UdpMessageDisseminationLogic<M>(this);
	}

	@Override
	public boolean cleanup()
	{
		// A close that throws stops the loop. Later channels then stay open, the map and buffer
		// are not cleared, and false is returned.
		boolean success = true;
		try
		{

			/* First step is to close all of the stored DatagramChannels */
			for(DatagramChannel channel : channelMap.values())
			{
				channel.close();
			}

			channelMap.clear();

			/* Second step is to clear the output buffer */
			buf.clear();

		}
		catch(Exception e)
		{
			/* If that failed, report the cleanup as unsuccessful */
			success = false;
		}

		return success;
	}
}
