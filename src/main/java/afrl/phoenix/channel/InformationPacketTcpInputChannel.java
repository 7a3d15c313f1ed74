package afrl.phoenix.channel;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete implementation of the {@code InputChannel} interface which 
 * provides the ability to receive {@link 
 * afrl.phoenix.information.InformationPacket InformationPackets} over a 
 * blocking TCP socket.  The class continuously listens for incoming 
 * packets, as they arrive from one of this class's associated {@link 
 * afrl.phoenix.channel.InformationPacketTcpOutputChannel 
 * InformationPacketTcpOutputChannels}.
 *
 * @see afrl.phoenix.channel.InputChannel InputChannel.
 * @see afrl.phoenix.channel.OutputChannel OutputChannel.
 * @see afrl.phoenix.channel.Channel Channel.
 * @see afrl.phoenix.channel.ManagedChannel ManagedChannel.
 * @see afrl.phoenix.channel.InformationPacketTcpOutputChannel
 *      InformationPacketTcpOutputChannel.
 * @see afrl.phoenix.information.InformationPacket InformationPacket.
 */
public final class InformationPacketTcpInputChannel implements InputChannel<InformationPacket<Message>>, 
                                                               InstrumentedChannel, 
                                                               ManagedChannel
{
    //Constants:
    private static final int MESSAGE_QUEUE_SIZE = 100;
    /**
     * When this queue is full, the listener's put blocks and socket reads pause, so TCP flow
     * control pushes back on the sender.
     */
    private static final int BUFFER_QUEUE_SIZE = 100;
    /**
     * Ports below 1024 are rejected here and again in TcpListener.
     */
    private static final int MINIMUM_PORT = 1024;
    
    //Fields:
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final String uid;
    private final int port;
    private final InformationPacketTcpOutputChannel.PacketFormat format;
    /**
     * Filled by the TcpListener worker with raw packet bytes and drained by the MessageProcessor
     * worker.
     */
    private BlockingQueue<ByteBuffer> bufferQueue = new ArrayBlockingQueue<ByteBuffer>(BUFFER_QUEUE_SIZE);
    /**
     * Filled by the MessageProcessor; readers take from it through poll, take and peek.
     */
    private BlockingQueue<InformationPacket<Message>> messageQueue = new ArrayBlockingQueue<InformationPacket<Message>>(MESSAGE_QUEUE_SIZE);
    private Future<?> networkListener;
    private Future<?> messageProcessor;
    /**
     * Makes initialize and shutdown act only once per start/stop cycle.
     */
    private boolean workersRunning = false;
    
    
    /*====================================================================================*
     * Constructors                                                                       *
     *====================================================================================*/
    
    /**
     * Creates a new {@code InformationPacketTcpInputChannel} with the 
     * given {@code uid} and {@code listeningPort} arguments.  The channel 
     * will listen for incoming {@code InformationPackets} on the {@code 
     * listeningPort}.
     * <p>
     * <h1> NOTES </h1> <hr>
     * The client of this class is required to invoke {@link 
     * afrl.phoenix.channel.InformationPacketTcpInputChannel#initialize() 
     * initialize()} in order to start listening for {@code InformationPackets}.
     * </p>
     * 
     * @param uid                The ID associated with the resulting {@code 
     *                           InformationPacketTcpInputChannel}.  This 
     *                           argument cannot be {@code null}. Also, this 
     *                           argument effectively provides a mechanism for 
     *                           programmers to use 'human-readable' IDs for 
     *                           this class.
     * @param listeningPort      The local port on which this class will be 
     *                           listening for incoming {@code InformationPackets}.
     * @param format             The format that will be used to read the 
     *                           incoming {@code InformationPackets}.
     * 
     * @see #initialize() initialize().
     */
    public InformationPacketTcpInputChannel(final String uid, final int listeningPort,
                                            final InformationPacketTcpOutputChannel.PacketFormat format)
    {
        Objects.requireNonNull(uid, "InformationPacketTcpInputChannel's UID not allowed to be NULL!");
        
        if (uid.trim().isEmpty()) 
        {
            throw new IllegalArgumentException("InformationPacketTcpInputChannel's UID not allowed to be Empty!");
        }
        
        this.uid = uid;
        
        if (listeningPort < MINIMUM_PORT)
        {
            throw new IllegalArgumentException("InformationPacketTcpInputChannel cannot listen on port below " + MINIMUM_PORT + "!");
        }
        
        this.port = listeningPort;
        // The format is checked here, so MessageProcessor always receives a non-null one from this
        // class.
        this.format = Objects.requireNonNull(format, "InformationPacketTcpInputChannel's format not allowed to be NULL!");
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
    public void flush()
    {
        // Only packets already queued are dropped. A packet the listener is partway through
        // reading is still delivered afterwards.
        this.bufferQueue.clear();
        this.messageQueue.clear();
    }
    
    
    @Override
    public void initialize() throws IOException
    {
        if (!this.workersRunning)
        {
            // TcpListener binds its port in its constructor. A bind failure therefore throws from
            // initialize before any worker is submitted, and workersRunning stays false.
            final TcpListener listener = new TcpListener(this.port, this.bufferQueue);
            // The pool has two threads, one for each of these long-running tasks.
            this.messageProcessor = this.workers.submit(new MessageProcessor<>(this.bufferQueue, this.messageQueue, this.format));
            this.networkListener = this.workers.submit(listener);
            
            this.workersRunning = true;
        }
    }
    
    
    @Override 
    public boolean isActive()
    {
        return this.workersRunning;
    }
    
    
    @Override 
    public void shutdown()
    {
        if (this.workersRunning)
        {
            // cancel(true) interrupts the workers. The listener's channels are interruptible, so a
            // blocked accept or read ends with ClosedByInterruptException, and its finally block
            // closes the sockets. The pool itself stays alive, so a later initialize can submit
            // new workers.
            this.networkListener.cancel(true);
            this.messageProcessor.cancel(true);
            // Only raw buffers are discarded; decoded packets remain in messageQueue for readers
            // to drain.
            this.bufferQueue.clear();
            
            this.workersRunning = false;
        }
    }
    
    
    @Override
    public Map<String, Integer> getChannelStatistics()
    {
        throw new UnsupportedOperationException("Method not implemented!");
    }
    
    
    @Override
    public void resetStats()
    {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    
    /*====================================================================================*
     * Overridden InputChannel Methods                                                    *
     *====================================================================================*/

    @Override 
    public int size()
    {
        return this.messageQueue.size();
    }
    
    
    @Override 
    public InformationPacket<Message> poll() throws InterruptedException
    {
        // Returns null at once when no packet is queued; it does not wait.
        return this.messageQueue.poll();
    }


    @Override 
    public InformationPacket<Message> poll(long timeout, TimeUnit unit) throws InterruptedException
    {
        return this.messageQueue.poll(timeout, unit);
    }


    @Override 
    public InformationPacket<Message> take() throws InterruptedException
    {
        return this.messageQueue.take();
    }
    
    
    @Override 
    public InformationPacket<Message> peek()
    {
        return this.messageQueue.peek();
    }
    
    
    @Override 
    public boolean isEmpty()
    {
        return this.messageQueue.isEmpty();
    }


    @Override 
    public boolean clear()
    {
        this.messageQueue.clear();
        
        // Always reports success.
        return true;
    }


    @Override public void acknowledge(final UUID uuid) {}    // Acknowledgements are not supported by this channel.


    @Override public void acknowledge(final Iterable<UUID> uuids) {} // Acknowledgements are not supported by this channel.
    
    
    /*====================================================================================*
     * TcpListener Class                                                                  *
     *====================================================================================*/
    
    /**
     * The {@code TcpListener} class is responsible for listening on the calling thread 
     * for an incoming {@link afrl.phoenix.channel.InformationPacketTcpOutputChannel 
     * InformationPacketTcpOutputChannel} connection.  Because the TCP socket channel 
     * created by this class is blocking, the thread that invoked this class's {@code run()} 
     * method will be effectively taken until the TCP connection is established.  Once 
     * established, the {@code TcpListener} will receive the header data written by the 
     * {@link afrl.phoenix.channel.InformationPacketTcpOutputChannel 
     * InformationPacketTcpOutputChannel} class.  After the header has been 
     * received, the {@code TcpListener} then reads and queues all the data for a 
     * packet.  That data is then interpreted by this class's {@link 
     * MessageProcessor MessageProcessor} to generate the {@link 
     * afrl.phoenix.information.InformationPacket InformationPacket} that is to be 
     * provided on this class's parent's Information Flow.
     * <p>
     * <h1> NOTES </h1> <hr>
     * Listening will continue until this object is shutdown (by this class's parent) 
     * (via a call to parent's {@code shutdown()}).
     * </p>
     * 
     * @see afrl.phoenix.channel.InformationPacketTcpOutputChannel 
     *      InformationPacketTcpOutputChannel.
     */
    public static final class TcpListener implements Runnable
    {
        private static final Logger LOGGER = LoggerFactory.getLogger(TcpListener.class);
        
        //Fields:
        private final ServerSocketChannel serverChannel;
        private final int listeningPort;
        private final BlockingQueue<ByteBuffer> bufferQueue;  // output point
        /**
         * Holds one accepted connection at a time. Other clients wait in the backlog until this
         * one is dropped.
         */
        private SocketChannel dataChannel;      // socket of the accepted connection
        /**
         * Reused for every header; it is exactly PACKET_HEADER_LENGTH bytes long.
         */
        private byte[] headerData = new byte[InformationPacketTcpOutputChannel.PACKET_HEADER_LENGTH]; // temporary header
        private ByteBuffer headerBuffer = ByteBuffer.wrap(this.headerData);    // temporary header buffer
        
        //Constructors:
        
        /**
         * Creates a new {@code TcpListener} with the given arguments and 
         * binds its server socket to {@code listeningPort}.  The {@code run()}
         * method blocks on the calling thread waiting for a TCP connection
         * from an {@link afrl.phoenix.channel.InformationPacketTcpOutputChannel 
         * InformationPacketTcpOutputChannel}.
         * 
         * @param listeningPort      The local port on which this class will be 
         *                           listening for an incoming {@code InformationPacketTcpOutputChannel}'s 
         *                           TCP connection.
         * @param bufferQueue        The {@code BlockingQueue} that the {@code TcpListener} 
         *                           will put the packet data into.  This parameter cannot 
         *                           be {@code null} (a NullPointerException is thrown if it 
         *                           is null).
         */
        public TcpListener(final int listeningPort, final BlockingQueue<ByteBuffer> bufferQueue) throws IOException
        { 
            if (listeningPort < MINIMUM_PORT)
            {
                throw new IllegalArgumentException("InformationPacketTcpInputChannel cannot listen on port below " + MINIMUM_PORT + "!");
            }
            
            this.listeningPort = listeningPort;
            
            Objects.requireNonNull(bufferQueue, "Cannot be initialized with BufferQueue which is NULL!");
            
            this.bufferQueue = bufferQueue;
            this.serverChannel = ServerSocketChannel.open();
            try
            {
                // On a bind failure the channel is closed before rethrowing, so the unbound
                // channel is not left open.
                this.serverChannel.socket().bind(new InetSocketAddress(listeningPort));
            }
            catch (IOException e)
            {
                this.serverChannel.close();
                throw e;
            }
            // Blocking mode makes accept wait for a client instead of returning null.
            this.serverChannel.configureBlocking(true);
            
            LOGGER.info("TcpListener bound on port " + listeningPort);
        }
        
        //Methods:
        
        /*=============================*
         * Overridden Runnable Methods *
         *=============================*/
        
        @Override
        public void run()
        {
            int packetSize;
            ByteBuffer packet;
            
            try
            {
                // The outer loop accepts a new connection each time the inner loop drops one. Only
                // an interrupt or an error on the server channel ends it.
                while (!Thread.currentThread().isInterrupted())
                {
                    // Establish TCP connection with data channel (blocks until a client connects).
                    this.dataChannel = this.serverChannel.accept();
                    // Blocking reads wait for data, so the read loops below never spin on
                    // zero-byte reads.
                    this.dataChannel.configureBlocking(true);
                    
                    try
                    {
                        // Begin listening on the open channel for incoming packets.
                        while (!Thread.currentThread().isInterrupted())
                        {
                            // Get the packet header.
                            packetSize = readHeader();
                            
                            // Get the packet data and queue it.
                            packet = readPacket(packetSize);
                            // Blocks when bufferQueue is full. An interrupt here leaves through
                            // the InterruptedException handler below.
                            this.bufferQueue.put(packet);
                        }
                    }
                    catch (IOException | NumberFormatException e)
                    {
                        // The sender has gone or sent a malformed header: drop its connection and accept the next one.
                        LOGGER.warn("Dropped the connection on port " + this.listeningPort + ": " + e.getMessage());
                        // Closing only this connection keeps the server socket open for the next
                        // client.
                        this.dataChannel.close();
                        // Discards any partial header from the dropped connection so the next one
                        // starts reading at its first byte.
                        this.headerBuffer.clear();
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that put or take cleared, so the pool thread still
                // sees the cancellation.
                Thread.currentThread().interrupt();
            }
            catch (ClosedChannelException e)
            {
                // Catches ClosedByInterruptException from cancel(true) on accept. It must stay
                // before the IOException handler because it is a subclass.
                LOGGER.warn("The TCP Channel bound on " + this.listeningPort + " has closed.");
            }
            catch (IOException e)
            {
                LOGGER.error("An error occurred with the TCP Channel bound on " + this.listeningPort, e);
            }
            finally
            {
                try
                {
                    // Ensure that the dataChannel has been cleaned up (it is unset if no connection was accepted).
                    if (this.dataChannel != null)
                    {
                        this.dataChannel.close();
                    }
                }
                catch (IOException e)
                {
                    LOGGER.error("An error occurred shutting down the TCP Channel bound on " + this.listeningPort, e);
                }
                
                try
                {
                    // Now clean up the serverChannel.
                    this.serverChannel.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("An error occurred shutting down the TCP Channel bound on " + this.listeningPort, e);
                }
            }
        }
        
        
        /**
         * Reads incoming TCP data from {@code dataChannel} until it can read 
         * an entire packet header's worth of data.
         * 
         * @return The size of the incoming packet's data.
         * @throws IOException  If the {@code dataChannel} has closed during 
         *                      the attempted read operation.
         */
        protected int readHeader() throws IOException
        {
            // Read the header.
            while(this.headerBuffer.hasRemaining())
            {
                // A read returns -1 at end of stream. The loop covers headers that arrive split
                // across several reads.
                if (this.dataChannel.read(this.headerBuffer) < 0)
                {
                    // This propagates to the inner handler in run, which drops only this
                    // connection; the listener keeps running.
                    throw new ClosedChannelException();
                }
            }
            
            // Parse the packet size from the header.
            String headerString = new String(this.headerData, 
                                             InformationPacketTcpOutputChannel.PACKET_HEADER_PREFIX_LENGTH, 
                                             InformationPacketTcpOutputChannel.PACKET_HEADER_DATA_LENGTH, 
                                             StandardCharsets.UTF_8);
            
            // Reset before parsing, so the buffer is ready for the next header even if parsing
            // fails.
            this.headerBuffer.clear();
            
            // Only the digits after the prefix are parsed; the prefix bytes are not compared.
            // Example: "SIZE:00001234" yields 1234. Non-digit text throws NumberFormatException,
            // which drops the connection.
            final int packetSize = Integer.parseInt(headerString);
            
            // Eight digits could encode up to 99,999,999. This limits the packet to the sender's
            // 10,000,000 bytes before readPacket allocates an array of that size.
            if (packetSize < 0 || packetSize > InformationPacketTcpOutputChannel.MAX_MESSAGE_SIZE_IN_BYTES)
            {
                throw new IOException("Packet header on port " + this.listeningPort + " holds an invalid packet size: " + packetSize);
            }
            
            return packetSize;
        }
        
        
        /**
         * Reads incoming TCP data from {@code dataChannel} until it can read 
         * an entire packet's worth of data.
         * 
         * @param packetLength   The length of the packet data as provided 
         *                       in the packet header.
         * 
         * @return A {@code ByteBuffer} containing the content written by 
         *         {@code dataChannel} of a packet.
         * @throws IOException  If the {@code dataChannel} has closed during 
         *                      the attempted read operation.
         */
        protected ByteBuffer readPacket(final int packetLength) throws IOException
        {
            // A length of 0 gives an empty buffer that is returned without reading.
            byte[] packetBytes = new byte[packetLength];
            ByteBuffer buffer = ByteBuffer.wrap(packetBytes);
            
            while(buffer.hasRemaining())
            {
                if (this.dataChannel.read(buffer) < 0)
                {
                    throw new ClosedChannelException();
                }
            }
            
            // The buffer is returned unflipped. MessageProcessor uses array(), which is exactly
            // packetLength bytes because the buffer wraps that array.
            return buffer;
        }
    }
    
    
    /*====================================================================================*
     * MessageProcessor Class                                                            *
     *====================================================================================*/
    
    /**
     * The {@code MessageProcessor} is responsible for de-queuing 
     * {@link ByteBuffer} objects from {@code bufferQueue} and converting 
     * the {@code ByteBuffer}'s data into a packet which is then placed on 
     * the {@code messageQueue} for this class's parent's reader threads.
     * 
     * @param <M>   The type of object that the resulting parent's 
     *              Information Flow can support (the particular implementation 
     *              of the {@link afrl.phoenix.information.messages.Message 
     *              Message} interface).
     */
    public static final class MessageProcessor<M extends Message> implements Runnable
    {
        private static final Logger LOGGER = LoggerFactory.getLogger(MessageProcessor.class);
        
        //Fields:
        private final InformationPacketTcpOutputChannel.PacketFormat format;
        private final BlockingQueue<ByteBuffer> bufferQueue;  // input bytes from network
        private final BlockingQueue<InformationPacket<Message>> messageQueue;  // output point
        
        //Constructors:
        
        /**
         * Creates a new {@code MessageProcessor} with the given arguments.  
         * This class is responsible for monitoring the given {@code bufferQueue}
         * <p>
         * <h1> NOTES </h1> <hr>
         * {@code MessageProcessor} <i>assumes</i> that {@code bufferQueue} already 
         * exists and is being populated with {@code ByteBuffers} of data from another 
         * source (another thread or process).
         * </p>
         * 
         * @param bufferQueue        The {@code BlockingQueue} of raw packets.  This 
         *                           parameter cannot be {@code null} as the {@code 
         *                           MessageProcessor} constructor will throw a 
         *                           NullPointerException.
         * @param messageQueue       The {@code BlockingQueue} that the {@code 
         *                           MessageProcessor} will put the generated {@code 
         *                           InformationPackets} onto.  This parameter cannot 
         *                           be {@code null} as the {@code MessageProcessor} 
         *                           constructor will throw a NullPointerException.
         * @param format             The format that will be used to parse the incoming
         *                           {@code ByteBuffers} and turn them into {@code 
         *                           InformationPackets}.
         */
        public MessageProcessor(final BlockingQueue<ByteBuffer> bufferQueue, 
                                final BlockingQueue<InformationPacket<Message>> messageQueue,
                                final InformationPacketTcpOutputChannel.PacketFormat format)
        { 
            Objects.requireNonNull(bufferQueue, "Cannot be initialized with bufferQueue that's NULL!");
            
            this.bufferQueue = bufferQueue;
            
            Objects.requireNonNull(messageQueue, "Cannot be initialized with messageQueue that's NULL!");
            
            this.messageQueue = messageQueue;
            // The enclosing channel has already checked format for null before passing it here.
            this.format = format;
        }
        
        //Methods:
        
        /*=============================*
         * Overridden Runnable Methods *
         *=============================*/
        
        @Override
        public void run()
        {
            ByteBuffer nextPacket;
            InformationPacket<Message> packet;
            
            try
            {
                // Process queued packets until interrupted.
                while (!Thread.currentThread().isInterrupted())
                {
                    // Remove the next packet from the queue.
                    nextPacket = this.bufferQueue.take();
                    
                    // Convert the packet back to an InformationPacket; one that cannot be parsed is dropped.
                    try
                    {
                        // The format must match the sender's, or parsing fails and the packet is
                        // dropped.
                        switch (this.format)
                        {
                            case BINARY:
                                packet = InformationPacket.valueOf(nextPacket.array());
                                break;
                            case JSON:
                                // JSON packets are decoded as UTF-8, the charset the output
                                // channel encodes with.
                                packet = InformationPacket.valueOf(new String(nextPacket.array(), StandardCharsets.UTF_8));
                                break;
                            default:
                                packet = InformationPacket.valueOf(nextPacket.array());
                                break;
                        }
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.error("Dropped a packet that could not be parsed", e);
                        // Skips the put, so one malformed packet does not stop the processor.
                        continue;
                    }
                    
                    // Put the packet on the queue for consumers to read.
                    this.messageQueue.put(packet);
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag after take or put, so the worker ends as cancelled.
                Thread.currentThread().interrupt();
            }
            catch (Exception e)
            {
                // Any other exception ends this worker after logging. Packets then stay in
                // bufferQueue until shutdown clears it.
                LOGGER.error("Error while running", e);
            }
        }
    }
}
