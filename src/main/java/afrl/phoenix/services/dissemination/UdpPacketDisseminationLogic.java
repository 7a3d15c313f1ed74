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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for sending InformationPackets to consumers via UDP DatagramPackets - access control
 * is not performed in this logic.<br>
 * <br>
 * 
 * Related ServiceLogic classes:
 * <ul>
 *   <li>{@link DisseminationServiceLogic}</li>
 * </ul>
 * 
 *
 * @param <M> the type of {@link Message} that will be sent
 */
public final class UdpPacketDisseminationLogic<M extends Message>
		implements DisseminationServiceLogic<M, M> {
	private static final Logger LOGGER =
			LoggerFactory.getLogger(UdpPacketDisseminationLogic.class);
	/** Channel to store error message in for the UI */
	private final ErrorChannelLogger channelLogger;
	public static final String CONSUMER_TYPE = "UDP-PIP";
	
	/**
	 * Cache of connected channels keyed by consumer, never larger than maxChannelCacheSize. An
	 * evicted channel is closed when it is removed.
	 */
	private Map<ClientAddress, DatagramChannel> channelMap = new HashMap<>();
	private final int maxChannelCacheSize;
	/**
	 * Size of Buffers that will be populated by serviceAction(), and also the max packet size
	 * for UDP communication.
	 */
	public static final int BUFFER_SIZE = 65507;
	/**
	 * Filled once per call and reused for every consumer. Position 0 means nothing has been
	 * serialized yet. Each instance, including one made by getLogic(), allocates its own buffer.
	 */
	private ByteBuffer buf = ByteBuffer.allocateDirect(BUFFER_SIZE);
	private String serviceName;
	private final UpdateConsumerList updatePolicy;
	
	/**
	 * Constructor with default serviceName
	 * 
	 * @param maxChannelCacheSize maximum number of channels to cache
	 */
	public UdpPacketDisseminationLogic(final int maxChannelCacheSize,
			final UpdateConsumerList updatePolicy) {
		this("Standalone_UdpMessageDisseminationLogic", maxChannelCacheSize,
				updatePolicy, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}
	
	/**
	 * Constructor with configurable serviceName
	 * 
	 * @param serviceName Service Name for reference
	 * @param maxChannelCacheSize maximum number of channels to cache
	 */
	public UdpPacketDisseminationLogic(final String serviceName,
			final int maxChannelCacheSize, final UpdateConsumerList updatePolicy) {
		this(serviceName, maxChannelCacheSize, updatePolicy,
				ErrorChannelLogger.NO_ERROR_CHANNEL);
	}
	
	public UdpPacketDisseminationLogic(final String serviceName,
			final int maxChannelCacheSize, final UpdateConsumerList updatePolicy,
			final DiscardingMemoryChannel<String> errorChannel) {
		this.setServiceName(serviceName);
		// The cache must hold at least the channel just opened, so a size below 1 is rejected.
		if (maxChannelCacheSize < 1)
			throw new IllegalArgumentException("Channel Cache cannot be less than 1!");
		this.maxChannelCacheSize = maxChannelCacheSize;
		this.updatePolicy = updatePolicy;
		this.channelLogger = new ErrorChannelLogger(UdpPacketDisseminationLogic.class,
				errorChannel);
	}
	
	/**
	 * Private constructor for cloning, copies the cached Channels into a new map
	 * @param logicToClone Values from here will be cloned to the new object.
	 */
	private UdpPacketDisseminationLogic(final UdpPacketDisseminationLogic<M> logicToClone) {
		this.serviceName = logicToClone.serviceName;
		// Only the map is new. The DatagramChannel objects are shared with the source, so
		// cleanup() on either instance closes them for both.
		this.channelMap = new HashMap<>(logicToClone.channelMap);
		this.maxChannelCacheSize = logicToClone.maxChannelCacheSize;
		this.updatePolicy = logicToClone.updatePolicy;
		this.channelLogger = new ErrorChannelLogger(UdpPacketDisseminationLogic.class,
				logicToClone.channelLogger.getChannel());
	}
	
	@Override
	public InformationPacket<M> serviceAction(final InformationPacket<M> packet) {
		// Checked before serializing, so an oversized packet comes back with its consumer list
		// untouched.
		if (packet.estimateMemoryFootprintInBytes() > BUFFER_SIZE) {
			final String errorMessage =
					"Could not send InformationPacket " + packet.getInformation().getID()
							+ " as it was too large to fit in an UDP packet!";
			LOGGER.error(errorMessage);
			this.channelLogger.log(errorMessage);
			return packet;
		}
		if (packet.isConsumerListEmpty())	return packet;
		
		Collection<ClientAddress> consumers = packet.listConsumers();
		Iterator<ClientAddress> consumerList = consumers.iterator();
		while (consumerList.hasNext()) {
			ClientAddress consumer = consumerList.next();
			
			if (CONSUMER_TYPE.equals(consumer.getType())) { // If not the correct type, skip
				// If the Byte Buffer has not be filled out yet, do so
				if (this.buf.position() == 0) {
					// The consumers are cleared before getBytes() so they are not part of the
					// serialized bytes. Every early return below puts them back.
					packet.clearConsumers(); // Remove previous consumer list
					byte[] bytes = packet.getBytes();
					if (bytes == null) {
						packet.addConsumers(consumers); // Restore the consumer list
						return packet;
					}
					this.buf.put(bytes);
					if (this.buf.position() == 0) { // Protect against empty packets
						this.buf.clear(); // Not strictly needed, but just in case
						packet.addConsumers(consumers); // Restore the consumer list
						return packet;
					}
				}
				
				// Lookup relies on ClientAddress equality, so equal addresses share one channel.
				DatagramChannel channel = this.channelMap.get(consumer);
				if (channel == null) { // If there is no Channel in the cache for the consumer
					try {
						InetSocketAddress endpoint = new InetSocketAddress(
								consumer.getAddress().getHost(), consumer.getAddress().getPort());
						
						// Create a DatagramChannel and "connect" it to the specified location
						channel = DatagramChannel.open();
						channel.connect(endpoint);
						
						// If the Cache will be too large.
						if ((this.channelMap.size() + 1) > this.maxChannelCacheSize) {
							// Remove a random Channel, but remember it so it can be manually closed
							DatagramChannel removedChannel =
									MapUtils.removeRandomMapEntry(this.channelMap, this.maxChannelCacheSize);
							// A failed close is only logged. The new channel is still cached.
							try {
								removedChannel.close(); // Attempt to close the removed Channel
							} catch (IOException | SecurityException e) {
								LOGGER.error("Connection to address ["
										+ consumer.getAddress().toString()
										+ "] could not be closed " + e.getMessage());
							}
						}
						
						// Inject the new connection to the Cache
						this.channelMap.put(consumer, channel);
						
					} catch (IllegalArgumentException e) {
						// Covers an out-of-range port from InetSocketAddress and
						// UnresolvedAddressException from connect(), which is an
						// IllegalArgumentException.
						final String errorMessage = "Address [" + consumer.getAddress().toString()
								+ "] could not be resolved when sending InformationPacket:"
								+ packet.getInformation().getID() + " !  "
								+ e.getMessage();
						LOGGER.error(errorMessage);
						this.channelLogger.log(errorMessage);
					} catch (IOException | SecurityException e) {
						final String errorMessage =
								"Connection to address [" + consumer.getAddress().toString()
										+ "] could not be established when sending InformationPacket:"
										+ packet.getInformation().getID() + " !  "
										+ e.getMessage();
						LOGGER.error(errorMessage);
						this.channelLogger.log(errorMessage);
					}
					// A channel that could not connect is closed, not cached
					if ((channel != null) && !channel.isConnected()) {
						try {
							channel.close();
						} catch (IOException e) {
							LOGGER.error("Connection to address [" + consumer.getAddress().toString()
									+ "] could not be closed " + e.getMessage());
						}
					}
				}
				// A null or unconnected channel skips the send, and that consumer stays in the
				// list.
				if ((channel != null) && channel.isConnected()) {
					try {
						// After a full write position equals limit, so flipping again for the next
						// consumer gives the same window of bytes.
						this.buf.flip(); // Prepare the ByteBuffer to be read
						// A write may return before all bytes are sent, so loop until drained
						int bytesSent = 0;
						while (this.buf.hasRemaining()) {
							bytesSent += channel.write(this.buf);
						}
						
						if (this.buf.position() != bytesSent) {
							LOGGER.error("InformationPacket " + packet.getInformation().getID()
									+ " not completely written to ["
									+ consumer.getAddress().toString() + "] !");
							// Leave the consumer in the list so the packet is tried again
							continue;
						}
						// Packet was successfully sent, determine what to do with consumer
						switch (this.updatePolicy) {
							case ON_SUCCESSFUL_DELIVERY:
								consumerList.remove();
								break;
						}
					} catch (IOException | NotYetConnectedException e) {
						// If the channel cannot be written to, leave the consumer as is
						final String errorMessage =
								"InformationPacket " + packet.getInformation().getID()
										+ " not successfully sent to [" 
										+ consumer.getAddress().toString() + "] !";
						LOGGER.error(errorMessage);
						this.channelLogger.log(errorMessage);
						// Removing the channel from the cache makes the next call to this consumer
						// open a fresh connection.
						try { // Attempt to close the channel since there was an error
							this.channelMap.remove(consumer);
							channel.close();
						} catch (IOException e1) {
							final String errorMessage1 =
									"Could not close to channel to [" 
											+ consumer.getAddress().toString() + "] !  "
											+ e1.getMessage();
							LOGGER.error(errorMessage1);
							this.channelLogger.log(errorMessage1);
						}
					}
				}
			}
		}
		// Add the List of consumers back to the packet in case it was temporarily cleared.
		if (packet.isConsumerListEmpty()) {
			packet.addConsumers(consumers);
		}
		
		// Resetting position to 0 makes the next call serialize its own packet.
		this.buf.clear(); // "Free" the ByteBuffer so it does not need to be reallocated
		return packet;
	}
	
	@Override
	public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList) {
		throw new UnsupportedOperationException("Method not yet implemented!");
	}
	
	@Override
	public void setServiceName(final String serviceName) {
		Objects.requireNonNull(serviceName,
				"Cannot configure UdpPacketDisseminationLogic with Service Name of NULL!");
		if (serviceName.isEmpty())
			throw new IllegalArgumentException(
					"Cannot configure UdpPacketDisseminationLogic with Service Name that is blank!");	
		this.serviceName = serviceName;
	}
	
	public String getServiceName() {
		return this.serviceName;
	}
	
	@Override
	public UpdateConsumerList getUpdateConsumerListConfig() {
		return updatePolicy;
	}
	
	@Override
	public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
		// The copy keeps the service name, the policy and the error channel, and shares the cached
		// channels.
		return new UdpPacketDisseminationLogic<>(this);
	}
	
	@Override
	public boolean cleanup() {
		boolean success = true;
		// If one close throws, the remaining channels stay open, the map is not cleared, and false
		// is returned.
		try {
			for (DatagramChannel channel : this.channelMap.values())	{
				channel.close();
			}
			this.channelMap.clear();
			this.buf.clear(); // Reset the Buffer just in case this Logic is re-used later
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
}
