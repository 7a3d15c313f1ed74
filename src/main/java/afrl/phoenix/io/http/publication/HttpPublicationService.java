package afrl.phoenix.io.http.publication;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.channel.Terminus;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.components.WorkerControls;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.output.OutputManagerFactory;
import afrl.phoenix.framework.managers.output.RoutingPolicies;
import afrl.phoenix.framework.managers.output.RoutingPolicy;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.io.http.publication.MessagePublicationServlet.AccessControlType;
import afrl.phoenix.services.ServiceConfig;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * # Service
 * # Enterprise Integration Pattern : Message Endpoint
 * 
 * <p>A build-able service that implements {@link HttpPublicationServiceMBean} 
 * to be an entry point for Message injection into the system
 * via an HTTP access to a Servlet.</p>
 * 
 */
public final class HttpPublicationService implements HttpPublicationServiceMBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpPublicationService.class);

	/**
	 * 30 seconds is 30000 ms.
	 */
	private static final long IDLE_TIMEOUT = TimeUnit.SECONDS.toMillis(30); //allow 30 seconds before connection is dropped
	/**
	 * 2500000 bytes lies within the 1024 to 104857600 byte range the constructor accepts.
	 */
	private static final int INTERNAL_BUFFER_SIZE = 2500000;
	
	/**
	 * DEFAULT_WORKERS equals MINIMUM_WORKERS, so the default config passes both worker checks.
	 */
	private static final int MINIMUM_WORKERS = 10; //the minimum number of workers by default
	private static final int DEFAULT_WORKERS = 10; //the default number to be set...
	
	private final String id;
	private final URI rootServiceAddress;
	private final String servletPath;
	private final Class<? extends HttpServlet> servletClass;
	private final OutputManager<Message> outputManager;
	private final AtomicLong messagesReceived = new AtomicLong(0);
	
	private final ServiceConfig config;
	private final AccessControlType accessControlType;
	private final Set<String> accessControlList;
	private final AccessControlType mimeControlType;
	private final Set<String> mimeControlList;
	private final AccessControlType topicControlType;
	private final Set<String> topicControlList;
	private final AccessControlType formatControlType;
	private final Set<String> formatControlList;
	
	private final String servicePolicy;
	
	private Server jettyServer = null;
	
	/**
	 * Initialize a Http Message Endpoint.
	 * @param id - The ID of this instance.
	 * @param rootServiceAddress - The root URI for this service to provide under.
	 * @param outputManager - The {@link OutputManager} that received Messages are passed to.
	 * @param config - The configuration tokens for setting up buffer and worker attributes.
	 * @param accessControlType - {@link MessagePublicationServlet.AccessControlType} setting for the publisher list.
	 * @param accessControlList - The publisher list.
	 * @param mimeControlType - Setting for the MIME type list.
	 * @param mimeControlList - The MIME type list.
	 * @param topicControlType - Setting for the Message Topic list.
	 * @param topicControlList - The Message Topic list.
	 * @param formatControlType - Setting for the Message Format list.
	 * @param formatControlList - The Message Format list.
	 * @throws ClassNotFoundException if the servlet class cannot be loaded.
	 */
	private HttpPublicationService(final String id, final URI rootServiceAddress,
								   final OutputManager<Message> outputManager,
								   final ServiceConfig config,
								   final AccessControlType accessControlType, final Set<String> accessControlList,
								   final AccessControlType mimeControlType, final Set<String> mimeControlList,
								   final AccessControlType topicControlType, final Set<String> topicControlList,
								   final AccessControlType formatControlType, final Set<String> formatControlList) throws ClassNotFoundException {
		Objects.requireNonNull(id, "Service ID cannot be NULL!");
		if (id.isEmpty()) throw new IllegalArgumentException("Service ID cannot be Empty");
		this.id = id;
		this.rootServiceAddress = Objects.requireNonNull(rootServiceAddress, "Requires a valid URI!");
		this.servletPath = rootServiceAddress.getPath() + "/message/*";
		@SuppressWarnings("unchecked")
		final Class<? extends HttpServlet> servlet = (Class<? extends HttpServlet>) Class.forName("afrl.phoenix.io.http.publication.MessagePublicationServlet");
		this.servletClass = servlet;
		this.outputManager = Objects.requireNonNull(outputManager, "Requires a valid OutputManager!");
		
		Objects.requireNonNull(config, "Requires a valid ServiceConfig!");
		// The maximum must lie between MINIMUM_WORKERS and
		// WorkerControls.MAXIMUM_NUMBER_OF_WORKERS, and the starting count between MINIMUM_WORKERS
		// and that maximum.
		if (config.getMaximumInputWorkers() < MINIMUM_WORKERS || config.getMaximumInputWorkers() > WorkerControls.MAXIMUM_NUMBER_OF_WORKERS) {
			throw new IllegalArgumentException("Invalid worker configuration!");
		}
		if (config.getNumberOfInputWorkers() < MINIMUM_WORKERS || config.getNumberOfInputWorkers() > config.getMaximumInputWorkers()) {
			throw new IllegalArgumentException("Invalid worker configuration!");
		}
		// 100 * 1024 * 1024 is 104857600 bytes, so the message buffer must be between 1 KiB and
		// 100 MiB.
		if (config.getInternalBufferSize() < 1024 || config.getInternalBufferSize() > 100 * 1024 * 1024) {
			throw new IllegalArgumentException("Invalid Message Buffer specification!");
		}
		this.config = config;
		
		this.accessControlType = accessControlType;
		// A control list may be null only when its type is NONE; the same rule holds for the three
		// lists below.
		if (this.accessControlType != AccessControlType.NONE) {
			Objects.requireNonNull(accessControlList, "Requires a valid Access Control List!");
		}
		this.accessControlList = accessControlList;
		this.mimeControlType = mimeControlType;
		if (this.mimeControlType != AccessControlType.NONE) {
			Objects.requireNonNull(mimeControlList, "Requires a valid MIME Control List!");
		}
		this.mimeControlList = mimeControlList;
		this.topicControlType = topicControlType;
		if (this.topicControlType != AccessControlType.NONE) {
			Objects.requireNonNull(topicControlList, "Requires a valid Topic Control List!");
		}
		this.topicControlList = topicControlList;
		this.formatControlType = formatControlType;
		if (this.formatControlType != AccessControlType.NONE) {
			Objects.requireNonNull(formatControlList, "Requires a valid Format Control List!");
		}
		this.formatControlList = formatControlList;
		
		this.servicePolicy = "A Service implementation that accepts HTTP requests to be processed into Messages contained in "
				+ "InformationPackets.";		
	}	
	
	@Override
	public String getID() {
		return id;
	}
	
	@Override
	public String getServiceAddress() {
		// Unlike servletPath, this uses the whole URI, including scheme, host and port.
		return this.rootServiceAddress + "/message/*";
	}
	
	@Override
	public boolean isAvailable() {
		return jettyServer != null && jettyServer.isRunning();
	}
	
	@Override
	public void start() throws LifecycleException {
		//check to see if we're already "started" 
		if (jettyServer == null || !jettyServer.isRunning()) {
			final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			// The context sits at the server root, which is why servletPath carries the URI path
			// itself.
			context.setContextPath("/"); //root this in the base path of the server 
			context.addServlet(servletClass, servletPath);
			context.setAttribute("MAX_MESSAGE_SIZE", config.getInternalBufferSize());
			// The same AtomicLong is published on every start, so the received count carries over
			// across stop and start.
			context.setAttribute("MESSAGES_RECEIVED_COUNTER", messagesReceived);
			context.setAttribute("OUTPUT_MANAGER", outputManager);
			// Each control pair is published only when its type is not NONE, so a missing
			// attribute stands for no control of that kind.
			if (accessControlType != AccessControlType.NONE) {
				context.setAttribute("ACCESS_CONTROL_TYPE", accessControlType);
				context.setAttribute("ACCESS_CONTROL_LIST", accessControlList);
			}
			if (mimeControlType != AccessControlType.NONE) {
				context.setAttribute("MIME_CONTROL_TYPE", mimeControlType);
				context.setAttribute("MIME_CONTROL_LIST", mimeControlList);
			}
			if (topicControlType != AccessControlType.NONE) {
				context.setAttribute("TOPIC_CONTROL_TYPE", topicControlType);
				context.setAttribute("TOPIC_CONTROL_LIST", topicControlList);
			}
			if (formatControlType != AccessControlType.NONE) {
				context.setAttribute("FORMAT_CONTROL_TYPE", formatControlType);
				context.setAttribute("FORMAT_CONTROL_LIST", formatControlList);
			}
			// QueuedThreadPool takes the maximum first and the minimum second, matching the
			// checked maximum and starting worker counts.
			final QueuedThreadPool threadPool = new QueuedThreadPool(config.getMaximumInputWorkers(), config.getNumberOfInputWorkers());
			jettyServer = new Server(threadPool); //create a new Jetty server
			ServerConnector http = new ServerConnector(jettyServer);
			// Host and port come from the root URI, so the server listens only where
			// getServiceAddress says it does.
			http.setHost(rootServiceAddress.getHost()); //bind this to a specific IP address (may be Loopback (127.0.0.1) for 'Localhost')
			http.setPort(rootServiceAddress.getPort());
			http.setIdleTimeout(IDLE_TIMEOUT); //set connection idle timeout
			jettyServer.addConnector(http);						   //attach to server
							
			jettyServer.setHandler(context);
			try {
				jettyServer.start();
			} catch (Exception e) {
				try {
					// A failure while stopping is attached to the start failure as suppressed, so
					// the start failure is the one thrown.
					jettyServer.stop(); // release the threads of a partly started server
				} catch (Exception stopError) {
					e.addSuppressed(stopError);
				}
				throw new LifecycleException("Service could not be started!", e);
			}
			
			LOGGER.info(id + " running at: "+rootServiceAddress+"/message/*");
			// The replace binds to the literal only, giving ".../message/{topic}/{format}" while
			// any "*" in the root address is left alone.
			LOGGER.info("POST messages to: "+rootServiceAddress+"/message/*".replace("*", "{topic}/{format}"));
		}
	}

	@Override
	public void stop() throws LifecycleException {
		//TODO: clean up resources
		if (jettyServer != null && jettyServer.isRunning()) {
			try {
				// jettyServer is kept after stopping; isAvailable then reports false and start
				// builds a new server.
				jettyServer.stop();
			} catch (Exception e) {
				throw new LifecycleException("Service could not be stopped!", e);
			}
		}
	}

	@Override
	public void shutdown() {
		// TODO: clean up resources
		// TODO: implementation
	}
	
	@Override
	public long getNumberOfMessagesRecieved() {
		return messagesReceived.get();
	}

	@Override
	public String getServicePolicyReport() {
		return this.servicePolicy;
	}
	
	public static ServiceConfig getDefaultConfig() {
		// The default config uses 10 starting and 10 maximum workers and a 2500000 byte buffer.
		return new ServiceConfig.Builder()
							    .setNumberOfInputWorkers(DEFAULT_WORKERS)
							    .setMaximumInputWorkers(DEFAULT_WORKERS)
							    .setInternalBufferSize(INTERNAL_BUFFER_SIZE)
							    .build();
	}
	
	public static final class Builder {
		private String serviceId;
		private URI rootServiceAddress;
		private Collection<OutputChannel<InformationPacket<Message>>> outputChannels;
		/**
		 * Without setOutputChannels the routing policy is RoutingPolicies.none().
		 */
		private RoutingPolicy<Message> routingPolicy = RoutingPolicies.none();
		
		private ServiceConfig config;
		private AccessControlType accessControlType = AccessControlType.NONE;
		/**
		 * Empty sets paired with NONE mean no list is checked until a setter supplies one.
		 */
		private Set<String> accessControlList = Collections.emptySet();
		private AccessControlType mimeControlType = AccessControlType.NONE;
		private Set<String> mimeControlList = Collections.emptySet();
		private AccessControlType topicControlType = AccessControlType.NONE;
		private Set<String> topicControlList = Collections.emptySet();
		private AccessControlType formatControlType = AccessControlType.NONE;
		private Set<String> formatControlList = Collections.emptySet();
		
		public Builder(final String id, 
					   final URI rootServiceAddress, 
					   final OutputChannel<InformationPacket<Message>> outputChannel, 
					   final ServiceConfig config) {
			Objects.requireNonNull(id, "Service ID cannot be NULL!");
			// The builder also rejects whitespace-only IDs, which the service constructor alone
			// would accept.
			if (id.trim().isEmpty()) {
				throw new IllegalArgumentException("Service ID cannot be Empty String!");
			}
			serviceId = id;
			Objects.requireNonNull(rootServiceAddress, "URI cannot be NULL!");
			this.rootServiceAddress = rootServiceAddress;
			
			//configure list of output channels
			outputChannels = Collections.singleton(outputChannel != null ? outputChannel : new Terminus<InformationPacket<Message>>());
			Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
			this.config = config;
		}
		
		/**
		 * Set a collection of output channels for the OuputManager to associate
		 * ClientAddresses with, and also a RoutingPolicy, should a message arrive
		 * with no consumers.
		 * 
		 * @param outputChannels - The Output {@link OutputChannel}s.
		 * @param routingPolicy - The {@link RoutingPolicy}.
		 * @return The builder to continue building.
		 */
		public Builder setOutputChannels(final Collection<OutputChannel<InformationPacket<Message>>> outputChannels, 
										 final RoutingPolicy<Message> routingPolicy) {
			Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
			this.outputChannels = outputChannels;
			Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
			this.routingPolicy  = routingPolicy;
			return this;
		}
		
		/**
		 * Set the publisher access control list and specify how it is used.
		 * @return The builder to continue building.
		 */
		public Builder setPublisherACL(final AccessControlType accessControlType, final Set<String> accessControlList) {
			this.accessControlType = accessControlType;
			// A null list is accepted only together with NONE, matching the service constructor's
			// check.
			if (this.accessControlType != AccessControlType.NONE) {
				Objects.requireNonNull(accessControlList, "Requires a valid Access Control list!");
			}
			this.accessControlList = accessControlList;
			return this;
		}
		
		/**
		 * Set the MIME types list and specify how it is used.
		 * @return The builder to continue building.
		 */
		public Builder setMimeControlList(final AccessControlType mimeControlType, final Set<String> mimeControlList){
			this.mimeControlType = mimeControlType;
			if (this.mimeControlType != AccessControlType.NONE) {
				Objects.requireNonNull(mimeControlList, "Requires a valid MIME Control list!");
			}
			this.mimeControlList = mimeControlList;
			return this;
		}
		
		/**
		 * Set the Message Topic list and specify how it is used.
		 * @return The builder to continue building.
		 */
		public Builder setTopicControlList(final AccessControlType topicControlType, final Set<String> topicControlList) {
			this.topicControlType = topicControlType;
			if (this.topicControlType != AccessControlType.NONE) {
				Objects.requireNonNull(topicControlList, "Requires a valid Topic Control list!");
			}
			this.topicControlList = topicControlList;
			return this;
		}
		
		/**
		 * Set the Message Format list and specify how it is used.
		 * @return The builder to continue building.
		 */
		public Builder setFormatControlList(final AccessControlType formatControlType, final Set<String> formatControlList) {
			this.formatControlType = formatControlType;
			if (this.formatControlType != AccessControlType.NONE) {
				Objects.requireNonNull(formatControlList, "Requires a valid Format Control list!");
			}
			this.formatControlList = formatControlList;
			return this;
		}
		
		
		/**
		 * Build a new {@link HttpPublicationService} with settings from the builder,
		 * and initiate the {@link OutputManager} for this service with the passed in
		 * {@link RoutingPolicy}.
		 * @return The configured {@link HttpPublicationService}.
		 * @throws ClassNotFoundException if the servlet class cannot be loaded.
		 */
		public HttpPublicationService build() throws ClassNotFoundException {
			// Each build() call creates a new OutputManager, with latency calculation taken from
			// the ServiceConfig.
			return new HttpPublicationService(serviceId, rootServiceAddress, OutputManagerFactory.buildOutputManager(serviceId, 
													   		   										      outputChannels, 
													   		   										      routingPolicy, 
													   		   										      config.isCalculatePacketLatency()), 
											  config,
											  accessControlType, 
											  accessControlList, 
											  mimeControlType, 
											  mimeControlList, 
											  topicControlType, 
											  topicControlList, 
											  formatControlType, 
											  formatControlList);
		}
	}
}
