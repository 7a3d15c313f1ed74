package afrl.phoenix.channel;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete implementation of the {@link afrl.phoenix.channel.OutputChannel 
 * OutputChannel} interface which provides the ability to write {@link 
 * afrl.phoenix.information.InformationPacket InformationPackets} over a TCP 
 * socket.  Each packet is preceded by a header holding the {@code "SIZE:"}
 * prefix and the zero-padded length of the packet data.
 * 
 * @see afrl.phoenix.channel.OutputChannel OutputChannel.
 * @see afrl.phoenix.channel.Channel Channel.
 * @see afrl.phoenix.channel.ManagedChannel ManagedChannel.
 * @see afrl.phoenix.channel.InformationPacketTcpInputChannel
 *      InformationPacketTcpInputChannel
 * @see afrl.phoenix.information.InformationPacket InformationPacket.
 */
public final class InformationPacketTcpOutputChannel<M extends Message> implements OutputChannel<InformationPacket<M>>, ManagedChannel
{
    //Constants:
    private static final Logger LOGGER = LoggerFactory.getLogger(InformationPacketTcpOutputChannel.class);
    
    // The maximum number of bytes that a packet can contain (notice this isn't a max total bytes for the "packet" object).
    public static final int MAX_MESSAGE_SIZE_IN_BYTES = 10000000;
    
    // The prefix that will help remote TCP listeners detect the beginnning of a new packet header.
    public static final String PACKET_HEADER_PREFIX = "SIZE:";
    
    /**
     * Both ends must use the same format, since the receiver parses with its own setting.
     */
    public enum PacketFormat { JSON, BINARY };
    
    public static final int PACKET_HEADER_PREFIX_LENGTH = InformationPacketTcpOutputChannel.PACKET_HEADER_PREFIX.length();
    /**
     * String.valueOf(10000000) has 8 digits, so the size field is 8 bytes wide and the whole
     * header is 5 + 8 = 13 bytes.
     */
    public static final int PACKET_HEADER_DATA_LENGTH = String.valueOf(InformationPacketTcpOutputChannel.MAX_MESSAGE_SIZE_IN_BYTES).length();
    public static final int PACKET_HEADER_LENGTH = PACKET_HEADER_PREFIX_LENGTH + PACKET_HEADER_DATA_LENGTH;
    
    //Fields:
    private final String uid;
    /**
     * Holds only the "SIZE:" prefix; the size digits are built for each packet.
     */
    private final byte[] headerBytes = InformationPacketTcpOutputChannel.PACKET_HEADER_PREFIX.getBytes(StandardCharsets.UTF_8);  // temporary header
    /**
     * Allocated once per channel at 13 + 10,000,000 bytes, so any packet up to the maximum fits
     * with its header in one buffer.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(InformationPacketTcpOutputChannel.PACKET_HEADER_LENGTH + 
                                                                InformationPacketTcpOutputChannel.MAX_MESSAGE_SIZE_IN_BYTES);   // Output byte buffer
    private final PacketFormat format;
    private final ClientAddress client;  // The remote address to send packets to.
    /**
     * volatile so isActive, which is not synchronized, sees the current state.
     */
    private volatile boolean initialized = false;
    private SocketChannel tcpChannel;
    private StringBuilder packetHeaderBuilder; // Used to buffer the packet's data size portion of the packet header.
    
    
    /*====================================================================================*
     * Constructors                                                                       *
     *====================================================================================*/

    /**
     * Creates a new {@code InformationPacketTcpOutputChannel} with the given
     * {@code uid}, {@code client}, and {@code format} arguments.
     * <p>
     * <h1> NOTES </h1> <hr>
     * The {@code TCP} connection to the remote IP address and port of 
     * {@code client} is established by {@link #initialize() initialize()}.
     * </p>
     * 
     * @param uid         The ID associated with the resulting {@code 
     *                    InformationPacketTcpOutputChannel}.  This argument 
     *                    cannot be {@code null}. Also, this argument effectively 
     *                    provides a mechanism for programmers to use 'human-readable' 
     *                    IDs for this class.
     * @param client      The client address to send {@code InformationPackets} to.
     * @param format      The format that will be used to serialize the produced 
     *                    {@code InformationPacket}.
     */
    public InformationPacketTcpOutputChannel(final String uid, final ClientAddress client, final PacketFormat format)
    {
        Objects.requireNonNull(uid, "InformationPacketTcpOutputChannel's UID not allowed to be NULL!");
        
        if (uid.trim().isEmpty()) 
        {
            throw new IllegalArgumentException("InformationPacketTcpOutputChannel's UID not allowed to be Empty!");
        }
        
        this.uid = uid;
        
        Objects.requireNonNull(client, "InformationPacketTcpOutputChannel's UID not allowed to be NULL!");
        
        this.client = client;
        this.format = format;
    }
    
    
    /*====================================================================================*
     * Overridden Entity Methods                                                          *
     *====================================================================================*/
    
    @Override
    public String getID()
    {
        return this.uid;
    }

    
    /*====================================================================================*
     * Overridden Channel Methods                                                         *
     *====================================================================================*/
    
    @Override
    public synchronized void flush()
    {
        // The builder is null before initialize and after shutdown.
        if (this.packetHeaderBuilder != null)
        {
            this.packetHeaderBuilder.delete(0, this.packetHeaderBuilder.length());
        }
        this.buffer.clear();
    }


    @Override
    public void initialize() throws IOException
    {
        if (!this.initialized)
        {
            // Create a TCP Socket.
            final InetSocketAddress endpoint = new InetSocketAddress(this.client.getAddress().getHost(), 
                                                                     this.client.getAddress().getPort());
            this.tcpChannel = SocketChannel.open();
            this.tcpChannel.configureBlocking(true);
            try
            {
                // In blocking mode connect either completes and returns true or throws. On failure
                // the socket is closed so it does not leak.
                this.initialized = this.tcpChannel.connect(endpoint);
            }
            catch (IOException e)
            {
                this.tcpChannel.close();
                throw e;
            }
            // Created only after a successful connect; writePacketToTcpChannel relies on it being
            // non-null while initialized.
            this.packetHeaderBuilder = new StringBuilder();
        }
    }
    

    @Override
    public boolean isActive()
    {
        return this.initialized;
    }
    
    
    @Override
    public synchronized void shutdown() throws IOException
    {
        if (this.initialized)
        {
            // The builder is dropped and the flag cleared so a later initialize opens a fresh
            // socket.
            this.tcpChannel.close();
            this.packetHeaderBuilder = null;
            this.initialized = false;
        }
    }
    
    
    /*====================================================================================*
     * Overridden OutputChannel Methods                                                   *
     *====================================================================================*/

    @Override
    public boolean offer(final InformationPacket<M> e)
    { 
        throw new UnsupportedOperationException("Method not implemented!");
    }


    @Override
    public boolean offer(final InformationPacket<M> e, final long timeout, final TimeUnit unit) throws InterruptedException
    {
        throw new UnsupportedOperationException("Method not implemented!");
    }


    @Override
    public synchronized void put(final InformationPacket<M> e)
    {
        // When not initialized, the packet is discarded without any error.
        if (this.initialized)
        {
            writePacketToTcpChannel(e);
        }
    }


    @Override
    public synchronized boolean addAll(final Collection<InformationPacket<M>> collection)
    {
        // Stays true when the channel is not initialized and nothing is written.
        boolean success = true;
        
        if (this.initialized)
        {
            for (InformationPacket<M> packet : collection)
            {
                // &= keeps writing later packets after one fails; the result is false if any
                // packet failed.
                success &= writePacketToTcpChannel(packet);
            }
        }
        
        return success;
    }
    
    
    /**
     * Only called from synchronized put and addAll, which serialize use of the shared buffer and
     * header builder.
     */
    private boolean writePacketToTcpChannel(final InformationPacket<M> information)
    {
        byte[] packetData;

        switch (this.format)
        {
            case BINARY:
                packetData = information.getBytes();
                break;
            case JSON:
                packetData = information.toJSONString().getBytes(StandardCharsets.UTF_8);
                break;
            default:
                packetData = information.getBytes();
                break;
        }
        
        // A null serialization means nothing is sent and false is returned.
        if (packetData != null)
        {
            // Check to see if the packetLength is allowably large.
            final int packetLength = packetData.length;

            // Oversized packets are refused before framing, matching the receiver's limit on the
            // size field.
            if (packetLength > InformationPacketTcpOutputChannel.MAX_MESSAGE_SIZE_IN_BYTES)
            {
                return false;
            }
            
            // Convert the packetLength number into its String equivalent.
            final String packetLengthString = String.valueOf(packetLength);

            // If String length is shorter than that of MAX_MESSAGE_SIZE, then append 
            // a bunch of leading zeroes to the temporary packetHeaderBuilder.
            final int paddingLength = InformationPacketTcpOutputChannel.PACKET_HEADER_DATA_LENGTH - packetLengthString.length();

            // Example: a 1234-byte packet gives "1234", 8 - 4 = 4 zeros, and the field "00001234".
            for (int i = 0; i < paddingLength; i++)
            {
                this.packetHeaderBuilder.append("0");
            }

            // Add the packet length number at the end of the current packetHeader string.
            this.packetHeaderBuilder.append(packetLengthString);

            // Convert the packet size data portion of the packetHeader into a byte
            // array.
            byte[] packetSize = this.packetHeaderBuilder.toString().getBytes(StandardCharsets.UTF_8);

            // Clear the packetHeaderBuilder StringBuilder for the next time we
            // need this put together.
            this.packetHeaderBuilder.delete(0, this.packetHeaderBuilder.length());

            // Combine the packetHeader portion and the packetData portion of
            // work and send it out over the TCP Channel.
            this.buffer.put(this.headerBytes);
            this.buffer.put(packetSize);
            this.buffer.put(packetData);

            // Header prefix + size field + data. For the 1234-byte example that is 5 + 8 + 1234 =
            // 1247 bytes.
            int bytesToSend = this.headerBytes.length + packetSize.length + packetData.length;
            int bytesSent = 0;
            boolean success = true;
            
            // Switches the buffer from filling to draining, so write sends from the first header
            // byte.
            this.buffer.flip();
            
            try 
            { 
                while (bytesSent < bytesToSend)
                {
                    bytesSent += this.tcpChannel.write(this.buffer); 
                    this.buffer.compact();
                }
            }
            catch (IOException e)
            {
                // The log entry includes the whole packet as JSON.
                LOGGER.error("InformationPacket could not be written: " + information.toJSONString(), e);
                success = false;
            }
            finally
            {
                // Make sure that we reset the socket channel
                // buffer to its natural state.
                this.buffer.clear();
            }

            return success;
        }
        
        return false;
    }
}
