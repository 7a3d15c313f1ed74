package afrl.phoenix.services.publication;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Data;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.components.ErrorChannelLogger;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.msgpack.core.MessagePacker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface and two current implementations used to wrap the Java core classes DatagramChannel,
 * ServerSocket, ServerSocketChannel, and SocketChannel with a common interface for using them in
 * PublicationService and other socket based information source components. This is the abstraction
 * necessary to use UDP, TCP, and other socket based protocols where each package coming from a
 * source is treated like standalone data. This means once the packet is pulled off the network
 * traffic is expected to be processed into a useful Information Packet.
 * <p>
 * The default constructors allow for the setting of an error memory channel which is a
 * DiscardingMemoryChannel that simply records ASCII text strings describing recoverable error
 * conditions which otherwise would only be result in a log entry.
 */
public interface SocketListener {

    /**
     * Simple getter for the buffer size meant to be set as the data channel's receive buffer size
     *
     * @return the buffer size intended for the listening data channel
     */
    int getBufferSizeInBytes();

    /**
     * Simple getter for the source type associated with the source connection produced by this
     * SocketListener's receive method
     *
     * @return ASCII text identifying the socket type being listen to as defined by the
     * ClientAddress class
     */
    String getSourceType();

    /**
     * Simple getter for the URI listening address associated with this SocketListener
     *
     * @return read-only URI listening address
     */
    URI getURI();

    /**
     * Configures, constructs, and enables the data channel pointing it to its listening address and
     * allowing data to be harvested from the network.
     *
     * @throws LifecycleException if the data channel cannot be configured, constructed, or enabled
     *                            on the target listening address this class is tasked with
     */
    void start() throws LifecycleException;


    /**
     * Method which receives packets of data from the configured data channel and populates data
     * into the contents of the passed parameter. In the current implementations the method block
     * until data is received.
     * <p>
     * It should be noted that SocketListenerData is a reused object instance so the contents prior
     * to calling this function are expected to be discarded for more recent content.
     *
     * @param receptionPoint reused staging point for the received data
     * @throws IOException if called without starting the listener, see the start() method.
     */
    void receive(SocketListenerData receptionPoint) throws IOException;

    /**
     * Disables the data channel and closes all resources dedicated to the data channel.
     *
     * @throws LifecycleException if the data channel disabled or the IO resources cannot be closed
     */
    void stop() throws LifecycleException;

    /**
     * Attempts to close any data channel resources, ceasing dedicated IO activities. The method can
     * be repeat called until it reports shutdown is successful. If the listener was never started
     * then the method will always return true.
     *
     * @return true if the data channel was never started or the dedicated IO resources are closed,
     * or false if the attempt to close dedicated IO resources failed
     * @throws LifecycleException if the listener hasn't already been stopped
     */
    boolean shutdown() throws LifecycleException;

    /**
     * Closes the channel a failed start opened, so a later start does not leave it open.
     *
     * @param channel the channel opened by the start, or null if none was opened
     * @param failure the failure of the start, to which a failure to close is added
     */
    private static void closeAfterFailedStart(final Channel channel, final IOException failure) {
        // null when nothing was opened. Closing an already closed channel has no effect, so a
        // channel left over from an earlier start may be passed too.
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // The close failure is attached to the start failure, so the exception that start
                // wraps is still the original cause.
                failure.addSuppressed(e);
            }
        }
    }

    /**
     * SocketListener implementation for UDP based data sources. The ScoketListener simply setups up
     * the listener to receive packets at the address given by the URI passed to the constructor and
     * wraps the details of the DatagramChannel acquiring data packets.
     */
    final class UdpSocketListener implements SocketListener {

        /**
         * Passive logger available to alert users to asynchronous events like a remote connection
         * being closed.
         */
        private static final Logger LOGGER =
                LoggerFactory.getLogger(UdpSocketListener.class);

        /**
         * Predetermined stop wait interval period in milliseconds
         */
        private static final int STOP_WAIT_INTERVAL = 5;

        /**
         * Logging channel for problems occurring with the publication service not already recorded
         * via the passive logger (e.g. connection closed)
         */
        private final ErrorChannelLogger channelLogger;

        /**
         * The SOURCE_TYPE ASCII text identifying this listener as a UDP client adapter
         */
        public static final String SOURCE_TYPE = "UDP";


        /**
         * The expected allowed URI scheme used with this listener
         */
        public static final String URI_SCHEME = "udp";

        /**
         * "localhost" equivalent address
         */
        public static final String LOCALHOST_ADDRESS = "localhost";

        /**
         * 64 kilobytes is maximum allowed DatagramPacket size so configure all internal and
         * external staging buffers to that size.
         */
        public static final int BUFFER_SIZE_IN_BYTES = 64 * 1024;

        /**
         * ID used to identify the ManagedService outside itself.
         */
        private final String listenerId;

        /**
         * Set for true when the data channel is configured and enabled, and set false when the data
         * channel is disabled. Used for duplicate work catching in these setup and stop teardown
         * methods.
         */
        private final AtomicBoolean active = new AtomicBoolean(false);

        /**
         * The raw listening address and port templated by the URI and stored locally for debugging.
         */
        private final URI listeningAddress;

        /**
         * The bind address the managed DatagramSocket is to associate itself to, derived from the
         * listeningAddress contents.
         */
        private final InetSocketAddress bindAddress;

        /**
         * Datagram channel receiving incoming UDP packets.
         */
        private DatagramChannel dataChannel;

        /**
         * Constructor for a UdpSocketListener object which takes in a string indicating a unique
         * service id and a URI indicating the address and port and the UDP socket data channel is
         * to be constructed for. This UdpSocketListener object does not have an error channel for
         * recoverable error logging. If writing to an error channel is desired see the other
         * constructor
         *
         * @param serviceId        - A unique String identifier useful for tracking other InputManager
         *                         classes. "_UdpSocketListener" is appended to the serviceId to
         *                         further ID the type of information source this InputManager uses
         * @param listeningAddress - A URI indicating the IP address and port the data channel is
         *                         listening to.
         * @throws SocketException if the network interfaces of this host cannot be queried
         */
        public UdpSocketListener(final String serviceId, final URI listeningAddress)
                throws SocketException {
            this(serviceId, listeningAddress, ErrorChannelLogger.NO_ERROR_CHANNEL);
        }

        /**
         * Constructor for a UdpSocketListener object which takes in a string indicating a unique
         * service id and a URI indicating the address and port and the UDP socket data channel is
         * to be constructed for.
         *
         * @param serviceId        - A unique String identifier useful for tracking other InputManager
         *                         classes. "_UdpSocketListener" is appended to the serviceId to
         *                         further ID the type of information source this InputManager uses
         * @param listeningAddress - A URI indicating the IP address and port the data channel is
         *                         listening to.
         * @param errorChannel     Error channel used by this logger
         * @throws SocketException if the network interfaces of this host cannot be queried
         */
        public UdpSocketListener(final String serviceId, final URI listeningAddress,
                final DiscardingMemoryChannel<String> errorChannel) throws SocketException {

            Objects.requireNonNull(serviceId,
                    "UdpSocketListener InputManager ID not allowed to be NULL!");
            if (serviceId.isEmpty()) {
                throw new IllegalArgumentException(
                        "UdpSocketListener InputManager ID  not allowed to be Empty!");
            }
            // For example, service id "svc" gives "svc_UdpSocketListener".
            this.listenerId = serviceId + "_" + UdpSocketListener.class.getSimpleName();

            Objects.requireNonNull(listeningAddress,
                    "UdpSocketListener cannot be initialized with a NULL listening address!");
            if (listeningAddress.getScheme().isEmpty()) {
                throw new IllegalArgumentException("UdpSocketListener cannot be initialized" +
                        " without URI indicating UDP protocol!");
            }
            if (!UdpSocketListener.URI_SCHEME.equals(listeningAddress.getScheme().toLowerCase())) {
                throw new IllegalArgumentException("UdpSocketListener cannot be initialized" +
                        " with with URI indicating another protocol!");
            }

            // getHost is null when the URI has no host part that URI could parse.
            if (listeningAddress.getHost() == null) {
                throw new IllegalArgumentException("UdpSocketListener cannot be initialized" +
                        " without URI indicating a listening address!");
            }
            // URI reports a missing port as -1. Port 0 passes this check and binds an ephemeral
            // port chosen by the system.
            if (listeningAddress.getPort() == -1) {
                throw new IllegalArgumentException("UdpSocketListener cannot be initialized" +
                        " without URI indicating a listening port!");
            }

            // Convert and save the template to listening address
            this.listeningAddress = listeningAddress;
            if (UdpSocketListener.LOCALHOST_ADDRESS.equalsIgnoreCase(this.listeningAddress.getHost())) {
                this.bindAddress = new InetSocketAddress(this.listeningAddress.getPort());
            } else {
                this.bindAddress = new InetSocketAddress(this.listeningAddress.getHost(),
                        this.listeningAddress.getPort());
            }

            // The wildcard address is always accepted. Any other address must belong to one of
            // this host's interfaces, so a bad address fails here rather than at bind time in
            // start.
            if (!this.bindAddress.getAddress().isAnyLocalAddress() &&
                    NetworkInterface.getByInetAddress(this.bindAddress.getAddress()) == null) {
                throw new IllegalArgumentException("UdpSocketListener cannot be initialized" +
                        " with URI indicating an address not found on this host!");
            }

            // Wrap the error channel in a logger
            channelLogger = new ErrorChannelLogger(UdpSocketListener.class, errorChannel);
        }

        /**
         * Method receiving data packets from the data channel configured to base address and port
         * and populates data into the contents of the passed parameter. The call blocks until a
         * packet arrives.
         * <p>
         * It should be noted that SocketListenerData is a reused objects which may still need
         * cleared.
         *
         * @param receptionPoint reused staging point for the received data
         * @throws IOException if called without starting the listener, see the start() method.
         */
        @Override
        public void receive(SocketListenerData receptionPoint) throws IOException {
            // receive before start, or after stop, fails here. It does not reach a null or closed
            // channel.
            if (!active.get()) {
                final String errorMessage =
                        listenerId + " not connected to the network! Start the listener first!";
                channelLogger.log(errorMessage);
                throw new IOException(errorMessage);
            }
            // Resets position and limit so the whole capacity can take the datagram. Bytes from
            // the previous call are overwritten, not erased beforehand.
            receptionPoint.getMessageData().clear();
            // Blocks until a datagram arrives. The channel is in blocking mode, so the returned
            // address is never null. Bytes of a datagram beyond the buffer's remaining space are
            // silently discarded, so a reception point smaller than 64 KB truncates large packets.
            // receive is not synchronized, so stop can close the channel while this call waits;
            // the waiting thread then gets an AsynchronousCloseException, which is an IOException.
            InetSocketAddress messagePublisher =
                    (InetSocketAddress) this.dataChannel.receive(receptionPoint.getMessageData());

            // The timestamp marks when the datagram was taken off the channel.
            receptionPoint.setMillisecondTimestamp();
            // Only the sender's host string is recorded; the sender's port is dropped.
            // getHostString does not do a reverse name lookup.
            receptionPoint.setSource(
                    new ClientAddress(UdpSocketListener.SOURCE_TYPE, messagePublisher.getHostString(),
                            ""));
            // After the flip, readers see bytes 0 to the datagram's length.
            receptionPoint.getMessageData().flip();
        }

        /**
         * Simple getter for the buffer size meant to be set as the data channel's receive buffer
         * size
         *
         * @return the buffer size intended for the listening data channel
         */
        @Override
        public int getBufferSizeInBytes() {
            return UdpSocketListener.BUFFER_SIZE_IN_BYTES;
        }

        /**
         * Simple getter for the source type associated with the source connection produced by this
         * SocketListener's receive method
         *
         * @return ASCII text identifying the socket type being listen to as defined by the
         * ClientAddress class
         */
        @Override
        public String getSourceType() {
            return UdpSocketListener.SOURCE_TYPE;
        }

        /**
         * Simple getter for the URI listening address associated with this SocketListener
         *
         * @return read-only URI listening address
         */
        @Override
        public URI getURI() {
            return this.listeningAddress;
        }

        /**
         * Configures, constructs, and enables the data channel pointing it to its listening address
         * and allowing data to be harvested from the network.
         *
         * @throws LifecycleException if the data channel cannot be configured, constructed, or
         *                            enabled on the target listening address this class is tasked
         *                            with
         */
        @Override
        public synchronized void start() throws LifecycleException {
            // A repeated start is a no-op, so a second channel is never opened over the first.
            if (active.get()) {
                return;
            }

            try {
                // Open blocking channel for reading UDP packets:
                dataChannel = DatagramChannel.open();
                dataChannel.configureBlocking(true);
                // UDP has no listen() call, so the channel's socket is bound to the local
                // address and port instead.

                DatagramSocket socket = dataChannel.socket();
                // The receive buffer size and address reuse are set before the bind, because the
                // effect of enabling address reuse after binding is unspecified.
                socket.setReceiveBufferSize(UdpSocketListener.BUFFER_SIZE_IN_BYTES);

                // ensure we can reuse the previous port
                socket.setReuseAddress(true);

                // Bind to the configured port
                socket.bind(bindAddress);

                // Set only after the bind succeeds. A failed start therefore leaves the listener
                // inactive, so stop is a no-op and start can be retried.
                active.set(true);
                String statusMessage = listenerId + " Listening on: " + listeningAddress;
                channelLogger.log(statusMessage);
                LOGGER.info(statusMessage);
            } catch (IOException e) {
                final String errorMessage =
                        listenerId + " cannot be constructed, configured, or enabled on " +
                                listeningAddress + " !  " + e.getMessage();
                channelLogger.log(errorMessage);
                // Closes the partly opened channel so the port is not held. The field still refers
                // to the closed channel, and a later shutdown closing it again has no effect.
                closeAfterFailedStart(dataChannel, e);
                throw new LifecycleException(errorMessage, e);
            }
        }

        /**
         * Disables the data channel and closes all resources dedicated to the data channel.
         *
         * @throws LifecycleException if the data channel disabled or the IO resources cannot be
         *                            closed
         */
        @Override
        public synchronized void stop() throws LifecycleException {
            // stop before start, or a second stop, does nothing.
            if (!active.get()) {
                return;
            }

            try {
                // Repeats close with a 5 ms pause until the channel reports it is closed.
                while (dataChannel.isOpen()) {
                    dataChannel.close();
                    try {
                        // wait needs this object's monitor, which the synchronized method holds.
                        // wait releases the monitor for up to 5 ms on each pass, so other
                        // synchronized calls such as start or shutdown can run between passes.
                        wait(UdpSocketListener.STOP_WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        // Throwing InterruptedException clears the thread's interrupt status.
                        // active stays true here, so stop can be called again to finish closing.
                        final String errorMessage =
                                listenerId + "Interrupted while waiting for DataChannel to close";
                        channelLogger.log(errorMessage);
                        throw new LifecycleException(errorMessage, e);
                    }
                }
                // Cleared only after the channel reports closed, so receive cannot pass its active
                // check on a closed channel.
                active.set(false);
                String statusMessage = listenerId + " Stopped listening on: " + listeningAddress;
                channelLogger.log(statusMessage);
                LOGGER.info(statusMessage);

            } catch (IOException e) {
                final String errorMessage = listenerId + " DatagramChannel cannot be closed!";
                channelLogger.log(errorMessage);
                throw new LifecycleException(errorMessage, e);
            }
        }

        /**
         * Attempts to close any data channel resources, ceasing dedicated IO activities. If the
         * listener was never started then the method will always return true.
         *
         * @return true if the data channel was never started or the dedicated IO resources are
         * closed
         * @throws LifecycleException if the listener hasn't already been stopped or the data
         *                            channel cannot be closed
         */
        @Override
        public synchronized boolean shutdown() throws LifecycleException {
            // Order is stop first, then shutdown. shutdown refuses while the channel is still in
            // use.
            if (active.get()) {
                final String errorMessage =
                        listenerId + " cannot be shutdown if still active! Stop listener first!";
                channelLogger.log(errorMessage);
                throw new LifecycleException(errorMessage);
            }
            // null only when start never ran.
            if (dataChannel == null) {
                // Nothing was ever initialize so return positive confirmation of being closed
                return true;
            }

            try {
                // After stop the channel is already closed, and close on a closed channel has no
                // effect, so this normally succeeds.
                dataChannel.close();
                String statusMessage = listenerId + " Shutdown successfully.";
                channelLogger.log(statusMessage);
                LOGGER.info(statusMessage);
                return true;
            } catch (IOException e) {
                final String errorMessage = listenerId + " DatagramChannel cannot be closed!";
                channelLogger.log(errorMessage);
                throw new LifecycleException(errorMessage, e);
            }
        }
    }

    /**
     * SocketListener implementation for TCP based data streams. In the case of TCP, these streams
     * are expected to be short lived with only one stream of data. The SocketListener simply setups
     * up the listener at the address given by the URI passed to the constructor and wraps the
     * details of the ServerSocketChannel acquiring data from the incoming client connection. The
     * method used to obtain the data only works for time series squirt connections.
     * <p>
     * The received data is copied into the message data buffer of a SocketListenerData instance,
     * timestamped once reading has finished, and its source is derived from the remote address of
     * the accepted connection.
     * <p>
     * Note that the receive method in this class will close a connection which sends more bytes
     * than the set buffer size.
     */
    final class TcpSquirtSocketListener implements SocketListener {

        /**
         * Passive logger available to alert users to asynchronous events like a remote connection
         * being closed.
         */
        private static final Logger LOGGER =
                LoggerFactory.getLogger(TcpSquirtSocketListener.class);

        /**
         * Predetermined stop wait interval period in milliseconds
         */
        private static final int STOP_WAIT_INTERVAL = 5;

        /**
         * Logging channel for problems occurring with the publication service not already recorded
         * via the passive logger (e.g. connection closed)
         */
        private final ErrorChannelLogger channelLogger;

        /**
         * The minimum value allowed for the buffer size, set to 100 which is 100 bytes
         */
        public static final int MINIMUM_BUFFER_SIZE = 100;

        /**
         * The SOURCE_TYPE ASCII text identifying this listener as a TCP client adapter
         */
        public static final String SOURCE_TYPE = "TCP-SQUIRT";

        /**
         * The expected allowed URI scheme used with this listener
         */
        public static final String URI_SCHEME = "tcp";

        /**
         * "localhost" equivalent address
         */
        public static final String LOCALHOST_ADDRESS = "localhost";

        /**
         * ID used to identify the ManagedService outside itself.
         */
        private final String listenerId;

        /**
         * Set for true when the data channel is configured and enabled, and set false when the data
         * channel is disabled. Used for duplicate work catching in these setup and stop teardown
         * methods.
         */
        private final AtomicBoolean active = new AtomicBoolean(false);

        /**
         * The raw listening address and port templated by the URI and stored locally for debugging.
         */
        private final URI listeningAddress;

        /**
         * The bind address the managed ServerSocket is to associate itself to, derived from the
         * listeningAddress contents.
         */
        private final InetSocketAddress bindAddress;

        /**
         * The maximum number of bytes allowed to be read from a client connection. Connections
         * sending more are closed and an error is sent to the passive logger.
         */
        private final int bufferSizeInBytes;

        /**
         * Server channel accepting incoming TCP squirt connections.
         */
        private ServerSocketChannel serverChannel;

        /**
         * Constructor for a TcpSquirtSocketListener object which takes in a string indicating a
         * unique service id and a URI indicating the address and port and the TCP squirt data
         * connection is to be constructed for. The incoming data stream size is set by the buffer
         * size and larger data streams than allowed are rejected.
         *
         * @param serviceId         - A unique String identifier useful for tracking other InputManager
         *                          classes.
         * @param listeningAddress  - A URI indicating the IP address and port the data channel is
         *                          listening to.
         * @param incomingDataLimit allowed number of bytes in the connection squirt of data
         * @throws IOException if the network interfaces of this host cannot be queried
         */
        public TcpSquirtSocketListener(final String serviceId, final URI listeningAddress,
                final int incomingDataLimit) throws IOException {
            this(serviceId, listeningAddress, incomingDataLimit,
                    ErrorChannelLogger.NO_ERROR_CHANNEL);
        }

        /**
         * Constructor for a TcpSquirtSocketListener object which takes in a string indicating a
         * unique service id and a URI indicating the address and port and the TCP squirt data
         * connection is to be constructed for. The incoming data stream size is set by the buffer
         * size and larger data streams than allowed are rejected.
         *
         * @param serviceId         - A unique String identifier useful for tracking other InputManager
         *                          classes.
         * @param listeningAddress  - A URI indicating the IP address and port the data channel is
         *                          listening to.
         * @param incomingDataLimit allowed number of bytes in the connection squirt of data
         * @param errorChannel      Error channel used by this logger
         * @throws IOException if the network interfaces of this host cannot be queried
         */
        public TcpSquirtSocketListener(final String serviceId, final URI listeningAddress,
                final int incomingDataLimit, final DiscardingMemoryChannel<String> errorChannel)
                throws IOException {

            Objects.requireNonNull(serviceId,
                    "TcpSocketListener InputManager ID not allowed to be NULL!");
            if (serviceId.isEmpty()) {
                throw new IllegalArgumentException(
                        "TcpSocketListener InputManager ID  not allowed to be Empty!");
            }
            // For example, service id "svc" gives "svcTcpSocketListener", with no separator.
            this.listenerId = serviceId + "TcpSocketListener";

            // The limit is checked before the address so that the error message can carry
            // listenerId. A value of exactly 100 is accepted.
            if (incomingDataLimit < TcpSquirtSocketListener.MINIMUM_BUFFER_SIZE) {
                throw new IllegalArgumentException(listenerId + " Buffer size cannot be set below " +
                        TcpSquirtSocketListener.MINIMUM_BUFFER_SIZE + " bytes!");
            } else {
                this.bufferSizeInBytes = incomingDataLimit;
            }


            Objects.requireNonNull(listeningAddress,
                    listenerId + " cannot be initialized with a NULL listening address!");
            if (listeningAddress.getScheme().isEmpty()) {
                throw new IllegalArgumentException(listenerId +
                        " cannot be initialized without URI indicating UDP protocol!");
            }
            if (!TcpSquirtSocketListener.URI_SCHEME.equals(listeningAddress.getScheme().toLowerCase())) {
                throw new IllegalArgumentException(listenerId +
                        " cannot be initialized with with URI indicating another protocol!");
            }

            if (listeningAddress.getHost() == null) {
                throw new IllegalArgumentException(listenerId +
                        " cannot be initialized without URI indicating a listening address!");
            }
            // -1 means no port in the URI. Port 0 passes and binds an ephemeral port.
            if (listeningAddress.getPort() == -1) {
                throw new IllegalArgumentException(listenerId +
                        " cannot be initialized without URI indicating a listening port!");
            }

            // Convert and save the template to listening address
            this.listeningAddress = listeningAddress;
            // As in the UDP listener, "localhost" maps to the wildcard address on the given port,
            // so every interface is bound.
            if (TcpSquirtSocketListener.LOCALHOST_ADDRESS.equalsIgnoreCase(this.listeningAddress.getHost())) {
                this.bindAddress = new InetSocketAddress(this.listeningAddress.getPort());
            } else {
                this.bindAddress = new InetSocketAddress(this.listeningAddress.getHost(),
                        this.listeningAddress.getPort());
            }

            // Only the wildcard address or an address owned by a local interface passes this
            // check.
            if (!this.bindAddress.getAddress().isAnyLocalAddress() &&
                    NetworkInterface.getByInetAddress(this.bindAddress.getAddress()) == null) {
                throw new IllegalArgumentException(listenerId +
                        " cannot be initialized with URI indicating an address not found on this host!");
            }

            // Wrap the error channel in a logger
            channelLogger = new ErrorChannelLogger(TcpSquirtSocketListener.class, errorChannel);
        }

        /**
         * Method receiving data from the next client connection accepted on the configured address
         * and port and populates data into the contents of the passed parameter. The call blocks
         * until a client connects, and in the current design only time series squirts are
         * expected, so all data sent on the connection is pulled into the incoming data buffer
         * until the client closes the connection or the buffer is full.
         * <p>
         * It should be noted that SocketListenerData  is a reused objects which may still need
         * cleared.
         *
         * @param receptionPoint reused staging point for the received data
         * @throws IOException if called without starting the listener, see the start() method.
         */
        @Override
        public void receive(SocketListenerData receptionPoint) throws IOException {
            // Guards against accept on a server channel that was never opened or has been stopped.
            if (!active.get()) {
                final String errorMessage =
                        listenerId + " not connected to the network! Start the listener first!";
                channelLogger.log(errorMessage);
                throw new IOException(errorMessage);
            }

            // Block until a client connects
            SocketChannel dataChannel = serverChannel.accept();
            // This only asks the operating system for a receive buffer of this size on the
            // accepted socket. It does not limit how many bytes the loop below reads.
            dataChannel.socket().setReceiveBufferSize(bufferSizeInBytes);

            // Read before the channel is closed in the finally block. It is null if the socket is
            // not connected.
            SocketAddress sourceAddress = dataChannel.socket().getRemoteSocketAddress();

            // TCP does a good job of making sure the data gets there so provide a loop for data pickup here
            int bytesRead;
            receptionPoint.getMessageData().clear();
            try {
                // Starting at 1 lets the condition pass once, so the first read runs in the update
                // clause; the empty body is intended. The number of bytes read is capped by the
                // free space in the reception point's buffer, not by bufferSizeInBytes.
                for (bytesRead = 1; bytesRead > 0; bytesRead =
                        dataChannel.read(receptionPoint.getMessageData())) {
                    // Keep reading until the client closes this connection or the buffer is full
                }
            } finally {
                // Closing in finally releases the accepted connection even when a read throws.
                // Each receive call handles exactly one client connection.
                dataChannel.close();
            }
            // bytesRead ends at 0 only when the reception buffer had no room left, because a
            // blocking read either waits for at least one byte or returns -1 at end of stream. A
            // client that closes normally ends the loop with -1 and is not logged here.
            if (bytesRead == 0) {
                String dataSource = "UNKNOWN";
                if (sourceAddress != null) {
                    dataSource = sourceAddress.toString();
                }

                LOGGER.error(listenerId + " received more than the allowed "
                        + bufferSizeInBytes + " bytes from tcp:/" + dataSource + " ! Connection Closed!");
            }
            // After the flip, position is 0 and limit is the number of bytes read.
            receptionPoint.getMessageData().flip();
            // The timestamp is taken after the client has closed or the buffer has filled, not
            // when the connection was accepted.
            receptionPoint.setMillisecondTimestamp();

            if (sourceAddress != null) {
                receptionPoint.setSource(
                        new ClientAddress(SOURCE_TYPE, "tcp:/" + sourceAddress.toString(), ""));
            } else {
                receptionPoint.setSource(
                        new ClientAddress(SOURCE_TYPE, "UNKNOWN", ""));
            }
        }

        /**
         * Simple getter for the buffer size meant to be set as the data channel's receive buffer
         * size
         *
         * @return the buffer size intended for the listening data channel
         */
        @Override
        public int getBufferSizeInBytes() {
            return bufferSizeInBytes;
        }

        /**
         * Simple getter for the source type associated with the source connection produced by this
         * SocketListener's receive method
         *
         * @return ASCII text identifying the socket type being listen to as defined by the
         * ClientAddress class
         */
        @Override
        public String getSourceType() {
            return TcpSquirtSocketListener.SOURCE_TYPE;
        }

        /**
         * Simple getter for the URI listening address associated with this SocketListener
         *
         * @return read-only URI listening address
         */
        @Override
        public URI getURI() {
            return this.listeningAddress;
        }

        /**
         * Configures, constructs, and enables the data channel pointing it to its listening address
         * and allowing data to be harvested from the network.
         *
         * @throws LifecycleException if the data channel cannot be configured, constructed, or
         *                            enabled on the target listening address this class is tasked
         *                            with
         */
        @Override
        public synchronized void start() throws LifecycleException {
            // A repeated start is a no-op while the server channel is bound.
            if (active.get()) {
                return;
            }

            try {
                // Open blocking channel for accepting client connections
                serverChannel = ServerSocketChannel.open();
                // Blocking mode makes accept in receive wait for a client. Address reuse is
                // enabled before the bind, because enabling it after binding has unspecified
                // effect.
                serverChannel.configureBlocking(true);

                // The listen() call for TCP Streams requires a well known address to
                // launch the streams; therefore we first acquire the associated socket,
                // then assume a local port using a bind() method call.
                ServerSocket socket = serverChannel.socket();

                // ensure we can reuse the previous port
                socket.setReuseAddress(true);
                // Bind to the configured port
                socket.bind(bindAddress);

                // Set only after the bind succeeds, so a failed start leaves stop a no-op and
                // allows a retry.
                active.set(true);
                String statusMessage = listenerId + " Listening on: " + listeningAddress;
                channelLogger.log(statusMessage);
                LOGGER.info(statusMessage);

            } catch (IOException e) {
                final String errorMessage =
                        listenerId + " cannot be constructed, configured, or enabled on " +
                                listeningAddress + " !  " + e.getMessage();
                channelLogger.log(errorMessage);
                // Releases the partly opened server channel. A later close of the same channel in
                // shutdown has no effect.
                closeAfterFailedStart(serverChannel, e);
                throw new LifecycleException(errorMessage, e);
            }
        }

        /**
         * Disables the data channel and closes all resources dedicated to the data channel.
         *
         * @throws LifecycleException if the data channel could not be closed
         */
        @Override
        public synchronized void stop() throws LifecycleException {
            // stop before start, or a second stop, does nothing.
            if (!active.get()) {
                return;
            }

            try {
                while (serverChannel.isOpen()) {
                    serverChannel.close();
                    try {
                        wait(TcpSquirtSocketListener.STOP_WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        // Same as the UDP listener: active stays true after an interrupt, so a
                        // later stop retries the close.
                        throw new LifecycleException(listenerId +
                                "Interrupted while waiting for ServerSocketChannel to close", e);
                    }
                }
                // Cleared only after the server channel reports closed.
                active.set(false);
                String statusMessage = listenerId + " Stopped listening on: " + listeningAddress;
                channelLogger.log(statusMessage);
                LOGGER.info(statusMessage);

            } catch (IOException e) {
                final String errorMessage = listenerId + " ServerSocketChannel cannot be closed!";
                channelLogger.log(errorMessage);
                throw new LifecycleException(errorMessage, e);
            }
        }

        /**
         * Attempts to close any data channel resources, ceasing dedicated IO activities. If the
         * listener was never started then the method will always return true.
         *
         * @return true if the data channel was never started or the dedicated IO resources are
         * closed
         * @throws LifecycleException if the listener hasn't already been stopped or the data
         *                            channel cannot be closed
         */
        @Override
        public synchronized boolean shutdown() throws LifecycleException {
            // Requires stop first, as in the UDP listener.
            if (active.get()) {
                throw new LifecycleException(listenerId +
                        " cannot be shutdown if still active! Stop listener first!");
            }
            if (serverChannel == null) {
                // Nothing was ever initialize so return positive confirmation of being closed
                return true;
            }

            try {
                // Normally already closed by stop; a repeat close has no effect.
                serverChannel.close();
                String statusMessage = listenerId + " Shutdown successfully.";
                channelLogger.log(statusMessage);
                LOGGER.info(statusMessage);
                return true;
            } catch (IOException e) {
                final String errorMessage = listenerId + " ServerSocketChannel cannot be closed!";
                channelLogger.log(errorMessage);
                throw new LifecycleException(errorMessage, e);
            }
        }
    }


    /**
     * Memory holder for a read operation from one of the SocketListener implementations. If keeping
     * this object for more than the method call in use for reading the data channel this should be
     * repeatedly cleaned. Similarly if reusing the message data buffer for anything but squirting
     * the data into either the message text or as the unaltered message data.
     */
    final class SocketListenerData implements Data {

        public static final int MINIMUM_BUFFER_SIZE = 100;
        /**
         * Unaltered message data received from UDP datagram packet or TCP squirt
         */
        private final ByteBuffer messageData;
        /**
         * Maximum message size read from the network and converted into ASCII or UTF-8
         */
        private final int maximumMessageSize;
        /**
         * UTF-8 or USASCII converted readable message text
         */
        private CharSequence messageText = null;
        /**
         * Message source, set immediately after receive
         */
        private ClientAddress source = ClientAddress.UNKNOWN_SOURCE;
        /**
         * Arrival time stamp by millisecond
         */
        private long dataMillisecondTimestamp;

        /**
         * Maximum allow message size is set when created. Messages larger than this are truncated.
         *
         * @param maximumMessageSize maximum allowed message size
         */
        public SocketListenerData(final int maximumMessageSize) {
            // The limit is 100 bytes or characters. A value of exactly 100 is accepted.
            if (maximumMessageSize < MINIMUM_BUFFER_SIZE) {
                throw new IllegalArgumentException(
                        "Message data buffer cannot be less than " + MINIMUM_BUFFER_SIZE +
                                " bytes or characters!");
            } else {
                this.maximumMessageSize = maximumMessageSize;
            }
            // Heap allocation with capacity equal to maximumMessageSize. The truncating setters
            // rely on that equality, and toString relies on array() being available.
            this.messageData = ByteBuffer.allocate(maximumMessageSize);
        }

        @Override
        public int estimateMemoryFootprintInBytes() {
            return this.messageData.capacity() - this.messageData.remaining() +
                    this.source.estimateMemoryFootprintInBytes();
        }

        @Override
        public byte[] getBytes() {
            // Copies bytes 0 to limit, so it assumes the buffer was flipped after filling.
            byte[] messageBytes = new byte[this.messageData.limit()];
            messageData.rewind();
            // This leaves position at limit. A later relative read of messageData finds nothing
            // remaining until rewind is called.
            messageData.get(messageBytes, 0, messageData.limit());
            return messageBytes;
        }

        public ByteBuffer getMessageData() {
            return messageData;
        }

        public SocketListenerData setMessageData(byte[] messageData) {
            Objects.requireNonNull(messageData, "Message data cannot be NULL!");
            ByteBuffer buffer = this.messageData.clear();
            // Input longer than capacity is cut to its first maximumMessageSize bytes. For
            // example, 150 bytes into a 100 byte buffer keeps bytes 0 to 99.
            if (messageData.length > this.maximumMessageSize) {
                buffer.put(messageData, 0, this.maximumMessageSize);
            } else {
                buffer.put(messageData);
            }
            buffer.flip();
            // Only one of data and text holds current content. Setting data drops the text.
            this.messageText = null;
            return this;
        }

        public SocketListenerData setMessageData(ByteBuffer messageData) {
            Objects.requireNonNull(messageData, "Message data cannot be NULL!");
            ByteBuffer buffer = this.messageData.clear();
            // Nothing is truncated here. A source with more remaining bytes than capacity makes
            // put throw BufferOverflowException. The source's position advances past the copied
            // bytes.
            buffer.put(messageData);
            buffer.flip();
            this.messageText = null;
            return this;
        }

        public SocketListenerData setMessageText(CharSequence message) {
            Objects.requireNonNull(message, "Message data cannot be NULL!");
            // Truncation counts characters, not encoded bytes. For example, 150 characters with a
            // limit of 100 keep the first 100.
            this.messageText =
                    message.length() > this.maximumMessageSize ? message.subSequence(0,
                            this.maximumMessageSize) : message;
            // clear only resets position and limit to capacity. The previous bytes stay in the
            // backing array.
            this.messageData.clear();
            return this;
        }

        public CharSequence getMessageText() {
            return this.messageText;
        }

        public SocketListenerData setSource(ClientAddress source) {
            // A null source is rejected; a source that was never set stays UNKNOWN_SOURCE.
            Objects.requireNonNull(source, "Message source cannot be NULL!");
            this.source = source;
            return this;
        }

        public ClientAddress getSource() {
            return this.source;
        }

        public SocketListenerData setMillisecondTimestamp() {
            // Wall-clock time, so it can move backwards if the system clock is adjusted.
            dataMillisecondTimestamp = System.currentTimeMillis();
            return this;
        }

        public long getMillisecondTimestamp() {
            return dataMillisecondTimestamp;
        }

        @Override
        public String toJSONString() {
            throw new UnsupportedOperationException("Method not implemented!");
        }

        public void writeJSONString(Writer writer) throws IOException {
            throw new UnsupportedOperationException("Method not implemented!");
        }

        @Override
        public void writeMsgPack(MessagePacker packer) {
            throw new UnsupportedOperationException("Method not implemented!");
        }

        @Override
        public String toString() {
            // Decodes the whole backing array up to capacity, regardless of position and limit.
            return "Received at: " + this.dataMillisecondTimestamp + '\n' +
                    "Binary Message:\n" + new String(this.messageData.array(),
                    StandardCharsets.UTF_8) + '\n' +
                    "Text Message:\n" + this.messageText + "\n" +
                    "Source:\n" + this.source.toString() + '\n';
        }
    }


}
