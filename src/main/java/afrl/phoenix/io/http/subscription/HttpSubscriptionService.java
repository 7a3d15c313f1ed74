package afrl.phoenix.io.http.subscription;

import afrl.phoenix.core.Subscription;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.services.subscription.SimpleSubscriptionManager;
import afrl.phoenix.services.subscription.SubscriptionManager;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpSubscriptionService implements HttpSubscriptionServiceMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpSubscriptionService.class);
    private static final Set<String> EMPTY_STRING_SET = Collections.emptySet();
    /**
     * In milliseconds.
     */
    private static final long IDLE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    /**
     * Minimum equals maximum, so the server's thread pool stays at 10 threads.
     */
    private static final int MAX_THREADS = 10;
    private static final int MIN_THREADS = 10;

    private final String id;
    /**
     * Host and port of this URI become the listening address, and its path prefixes the servlet
     * mapping.
     */
    private final URI rootServiceAddress;
    private final String servletPath;
    private final Class<? extends HttpServlet> servletClass;
    private final String servicePolicy;
    private final SubscriptionManager subscriptions;

    /**
     * Remains null until the first start; each start while unavailable builds a new Server.
     */
    private Server jettyServer = null;

    /**
     * One thread, ticking every STAT_PERIOD STAT_PERIOD_UNIT (one second) once start schedules the
     * housekeeper.
     */
    private final ScheduledExecutorService housekeepingExecutor
            = Executors.newScheduledThreadPool(1);
    private static final TimeUnit STAT_PERIOD_UNIT = TimeUnit.SECONDS;
    private static final int STAT_PERIOD = 1;
    private final Housekeeper housekeeper = new Housekeeper();

    /**
     * Volatile so isAvailable can read it without the lock held by start, stop and shutdown; it
     * mirrors jettyServer.isRunning() after each transition.
     */
    private volatile boolean available = false;

    public HttpSubscriptionService(String id, URI servletAddress) throws ClassNotFoundException {
        this(id, servletAddress, null, EMPTY_STRING_SET, EMPTY_STRING_SET, EMPTY_STRING_SET);
    }

    public HttpSubscriptionService(String id, URI servletAddress, SubscriptionManager subscriptionManager) throws ClassNotFoundException {
        this(id, servletAddress, subscriptionManager, EMPTY_STRING_SET, EMPTY_STRING_SET, EMPTY_STRING_SET);
    }

    public HttpSubscriptionService(String id,
            URI servletAddress,
            SubscriptionManager subscriptionManager,
            Set<String> allowedTopics,
            Set<String> allowedExpressionTypes,
            Set<String> allowedClientTypes) throws ClassNotFoundException {
        Objects.requireNonNull(id, "Service ID cannot be NULL!");
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Service ID cannot be Empty");
        }
        this.id = id;
        // The servlet class is resolved by name when the service is constructed, so a missing
        // class fails here with ClassNotFoundException rather than at start.
        servletClass = (Class<? extends HttpServlet>) Class.forName("afrl.phoenix.io.http.subscription.SubscriptionServlet");
        Objects.requireNonNull(servletAddress, "Requires a valid URI!");
        rootServiceAddress = servletAddress;
        Objects.requireNonNull(id, "Servlet path cannot be NULL!");
        if (servletAddress.getPath().contains("/subscription/*")) {
            throw new IllegalArgumentException("Servlet path should only provide root to SUBSCRIPTION_PATH: /subscription/*");
        }
        servletPath = servletAddress.getPath() + "/subscription/*";
        servicePolicy = "A Service implementation that provides an HTTP interface for managing Subscriptions.";

        if (subscriptionManager != null) {
            subscriptions = subscriptionManager;
        } else {
            // With id "alpha" the default manager is named "alpha_Manager".
            subscriptions = new SimpleSubscriptionManager(this.id + "_Manager");
        }
    }

    public String getID() {
        return id;
    }

    @Override
    public String getServiceAddress() {
        return rootServiceAddress + "/subscription/*";
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Does nothing when already available. After shutdown, the executor rejects new tasks, and
     * that rejection surfaces as a LifecycleException.
     */
    public synchronized void start() throws LifecycleException {
        if (!available) {
            try {
                // An initial delay of zero makes the first expiry sweep run immediately.
                housekeepingExecutor.scheduleAtFixedRate(housekeeper, 0, STAT_PERIOD, STAT_PERIOD_UNIT);
            } catch (RejectedExecutionException | IllegalArgumentException e) {
                throw new LifecycleException("Housekeeping could not be started!", e);
            }

            // The context sits at "/", so servletPath is the full request path the servlet answers
            // on.
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/");

            context.addServlet(servletClass, servletPath);
            // The manager and the subscription cap are published as context attributes under these
            // keys, where code running in the context can reach the same manager this class
            // delegates to.
            context.setAttribute("SUBSCRIPTION_MANAGER", subscriptions);
            context.setAttribute("MAX_SUBSCRIPTION_SIZE", SubscriptionServlet.DEFAULT_SUBSCRIPTION_MAX);

            QueuedThreadPool threadPool = new QueuedThreadPool(MAX_THREADS, MIN_THREADS);
            jettyServer = new Server(threadPool);

            ServerConnector http = new ServerConnector(jettyServer);
            http.setHost(rootServiceAddress.getHost());
            http.setPort(rootServiceAddress.getPort());
            http.setIdleTimeout(IDLE_TIMEOUT);

            jettyServer.addConnector(http);

            jettyServer.setHandler(context);

            try {
                jettyServer.start();
            } catch (Exception e) {
                throw new LifecycleException("Service could not be started!", e);
            }

            LOGGER.info(id + " running at: " + getServiceAddress());
            // For the "/api" example, these lines log ".../api/subscription/index",
            // ".../api/subscription" and ".../api/subscription/{UID}".
            LOGGER.info("GET current Subscription listing at: " + getServiceAddress().replace("*", "index"));
            LOGGER.info("POST a new JSON Subscription to: " + getServiceAddress().replace("/*", ""));
            LOGGER.info("DELETE a current Subscription from: " + getServiceAddress().replace("*", "{UID}"));

            // Marked available only if Jetty actually reports running after start returned.
            available = jettyServer.isRunning();
        }
    }

    /**
     * Only the HTTP server is stopped; housekeeping keeps removing expired subscriptions, and a
     * later start can bring the server back.
     */
    public synchronized void stop() throws LifecycleException {
        if (available) {
            try {
                jettyServer.stop();
            } catch (Exception e) {
                throw new LifecycleException("Service could not be stopped!", e);
            }
            available = jettyServer.isRunning();
        }
    }

    /**
     * Must follow a successful stop. Because a shut-down executor cannot be reused, start can no
     * longer succeed afterwards.
     */
    public synchronized void shutdown() throws LifecycleException {
        if (available) {
            throw new LifecycleException("Service " + id + " cannot be shutdown if it is still Available!");
        }
        try {
            housekeepingExecutor.shutdown();
            // shutdown cancels the periodic sweep. A sweep already in progress gets up to one
            // second to finish before shutdownNow interrupts it.
            housekeepingExecutor.awaitTermination(1, TimeUnit.SECONDS);
            housekeepingExecutor.shutdownNow();
        } catch (InterruptedException | SecurityException e) {
            throw new LifecycleException("Housekeeping could not be shutdown cleanly!", e);
        }

    }

    public String getServicePolicyReport() {
        return servicePolicy;
    }

    /**
     * This and the following overrides pass straight through to the manager, so their results and
     * failure behaviour are the manager's.
     */
    @Override
    public String registerSubscription(Subscription subscription) {
        return subscriptions.registerSubscription(subscription);
    }

    @Override
    public List<String> registerSubscriptions(Collection<Subscription> subscriptions) {
        return this.subscriptions.registerSubscriptions(subscriptions);
    }

    @Override
    public boolean pauseSubscription(String subscriptionId) {
        return subscriptions.pauseSubscription(subscriptionId);
    }

    @Override
    public boolean resumeSubscription(String subscriptionId) {
        return subscriptions.resumeSubscription(subscriptionId);
    }

    @Override
    public boolean unregisterSubscription(String subscriptionId) {
        return subscriptions.unregisterSubscription(subscriptionId);
    }

    @Override
    public boolean unregisterSubscriptions(Collection<String> subscriptionIds) {
        return subscriptions.unregisterSubscriptions(subscriptionIds);
    }

    @Override
    public boolean unregisterAllSubscriptions() {
        return subscriptions.unregisterAllSubscriptions();
    }

    @Override
    public int getNumberOfSubscriptions() {
        return subscriptions.getNumberOfSubscriptions();
    }

    @Override
    public boolean isPreceptsEnabled() {
        return subscriptions.isPreceptsEnabled();
    }

    @Override
    public List<Subscription> getAllSubscriptions() {
        return subscriptions.getAllSubscriptions();
    }

    @Override
    public Subscription getSubscription(String subscriptionId) {
        return subscriptions.getSubscription(subscriptionId);
    }

    @Override
    public Set<Subscription> getSubscriptionsByType(String subscriptionType) {
        return subscriptions.getSubscriptionsByType(subscriptionType);
    }

    @Override
    public Set<Subscription> getSubscriptionsForTopic(String informationTopic) {
        return subscriptions.getSubscriptionsForTopic(informationTopic);
    }

    @Override
    public String getStateIdentifier() {
        return subscriptions.getStateIdentifier();
    }

    public boolean archivePrecepts() {
        throw new UnsupportedOperationException("Not implemented in Simple Subscription Manager!");
    }

    public boolean retrievePreceptsFromArchive() {
        throw new UnsupportedOperationException("Not implemented in Simple Subscription Manager!");
    }

    @Override
    public String getPreceptsDocument() {
        return subscriptions.getPreceptsDocument();
    }

    @Override
    public void setPreceptsEnabled(boolean enabled) {
        subscriptions.setPreceptsEnabled(enabled);
    }

    @Override
    public String getMangerPolicy() {
        return subscriptions.getMangerPolicy();
    }

    @Override
    public long getLastUpdateMillis() {
        return subscriptions.getLastUpdateMillis();
    }

    @Override
    public String getLastUpdateISO8601() {
        return subscriptions.getLastUpdateISO8601();
    }

    /**
     * An inner class, so it works on the enclosing service's manager.
     */
    public final class Housekeeper implements Runnable {

        @Override
        public void run() {
            // The time is read once per sweep, and a subscription is removed only when its
            // expiration is strictly earlier. For example, an expiration of 1000 with a current
            // time of 1000 is kept and then removed on a later sweep.
            long currentTime = System.currentTimeMillis();
            for (Subscription sub : subscriptions.getAllSubscriptions()) {
                if (sub.getExpirationDateAsMilliseconds() < currentTime) {
                    subscriptions.unregisterSubscription(sub.getID());
                }
            }
        }
    }

}
