/*
 * Exposes a query logic as a managed service that can answer a query directly, route its results
 * to output channels, or queue it on the input manager for later processing. The Builder checks
 * its arguments and substitutes a Terminus when no output channel is given. It then builds a
 * PacketBuildingInputManager named from the service id and passes everything to the constructor.
 * The executeQuery and executeForwardingQuery methods are synchronized, so on one instance they
 * run one at a time. submitQuery is not synchronized and only hands the query to the input
 * manager. Each JSON overload parses with BasicQuery.valueOf and delegates to its Query
 * counterpart.
 */
package afrl.phoenix.services.query;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.channel.Terminus;
import afrl.phoenix.core.BasicQuery;
import afrl.phoenix.core.Query;
import afrl.phoenix.framework.AbstractService;
import afrl.phoenix.framework.managers.input.InputManagerBuilder;
import afrl.phoenix.framework.managers.input.InputWorkerExecutorService;
import afrl.phoenix.framework.managers.input.PacketBuildingInputManager;
import afrl.phoenix.framework.managers.output.OutputManagerFactory;
import afrl.phoenix.framework.managers.output.RoutingPolicies;
import afrl.phoenix.framework.managers.output.RoutingPolicy;
import afrl.phoenix.framework.managers.statistics.EWMAAveragingStrategy;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

public final class ConfigurableQueryService<O extends Message> extends AbstractService<Query, O> implements ConfigurableQueryServiceMBean<O> {

    /**
     * Weight handed to the EWMA averaging strategy that smooths this service's statistics.
     */
    private static final double SMOOTHING_FACTOR = 0.5;

    public ConfigurableQueryService(final String serviceId,
                             final InputManagerBuilder<Query, O> inputBuilder,
                             final QueryServiceLogic<Query, O> queryLogic,
                             final Collection<OutputChannel<InformationPacket<O>>> outputChannels,
                             final RoutingPolicy<O> routingPolicy,
                             final ServiceConfig config) {

        // The output manager is built from the given channels and routing policy, and it measures
        // packet latency only when the config enables it. Metrics are registered under the same
        // service id.
        super(serviceId,
              inputBuilder,
              queryLogic,
              OutputManagerFactory.buildOutputManager(serviceId, outputChannels, routingPolicy, config.isCalculatePacketLatency()),
              new EmbeddedServiceMetrics(serviceId),
              new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR));

    }

    @Override
    public synchronized List<InformationPacket<O>> executeQuery(final Query query) {

        Objects.requireNonNull(query, "Cannot execute NULL Query!");
        // The cast matches the QueryServiceLogic type the constructor accepts. The results go back
        // to the caller without being routed to any output channel.
        return ((QueryServiceLogic<Query, O>) logic).serviceAction(query);
    }

    @Override
    public synchronized String[] executeQuery(final String queryAsJson) {

        Objects.requireNonNull(queryAsJson, "Cannot execute a NULL query!");

        // Starts as a zero-length array, so a null or empty result list returns an empty array
        // rather than null.
        String[] stringResults = new String[0];
        List<InformationPacket<O>> results;

        try {
            results = executeQuery(BasicQuery.valueOf(queryAsJson));
        }
        catch (final IllegalArgumentException e) {
            // A parse or execution failure that is already an IllegalArgumentException passes
            // through unchanged. Any other exception is wrapped below, so callers only see
            // IllegalArgumentException.
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        if (results != null && !results.isEmpty()) {

            stringResults = new String[results.size()];
            for (int i = 0; i < results.size(); ++i) {
                // Each packet becomes its JSON text, kept in the order the logic returned them.
                stringResults[i] = results.get(i).toJSONString();
            }

        }

        return stringResults;
    }

    @Override
    public synchronized int executeForwardingQuery(final Query query) {
        Objects.requireNonNull(query, "Cannot execute NULL Query!");

        try {
            List<InformationPacket<O>> results = ((QueryServiceLogic<Query, O>) logic).serviceAction(query);
            // Routes the packets through the output manager built in the constructor. The returned
            // count is the number of packets the logic produced.
            outManager.route(results);
            return results.size();
        }
        catch (InterruptedException e) {
            // An interrupt while routing is reported as RejectedExecutionException.
            throw new RejectedExecutionException(e);
        }
    }

    @Override
    public synchronized int executeForwardingQuery(final String queryAsJson) {
        Objects.requireNonNull(queryAsJson, "Cannot execute a NULL query!");

        try {
            // Calling the synchronized Query overload re-enters this instance's monitor, which
            // Java allows, so it does not deadlock.
            return executeForwardingQuery(BasicQuery.valueOf(queryAsJson));
        }
        catch (final IllegalArgumentException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }

    }

    @Override
    public void submitQuery(final Query query) {

        Objects.requireNonNull(query, "Cannot execute NULL Query!");

        // The query is only queued, and the call returns without waiting for results. The cast
        // holds for services made by the Builder, which always creates a
        // PacketBuildingInputManager.
        try {
            ((PacketBuildingInputManager) inManager).put(query);
        }
        catch (final InterruptedException e) {
            throw new RejectedExecutionException(e);
        }
    }

    @Override
    public void submitQuery(final String queryAsJson) {
        Objects.requireNonNull(queryAsJson, "Cannot execute a NULL query!");

        try {
            submitQuery(BasicQuery.valueOf(queryAsJson));
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getRepositoryURI() {
        return ((QueryServiceLogic<Query, O>) logic).getRepositoryURI();
    }

    @Override
    public boolean cancelQuery(String queryId) {
        // Returns false for every id.
        return false;
    }

    @Override
    public boolean cancelAllQueries() {
        return false;
    }

    public static final class Builder<M extends Message>  {

        private String serviceId;
        private QueryServiceLogic<Query, M> queryLogic;
        private Collection<OutputChannel<InformationPacket<M>>> outputChannels;
        private RoutingPolicy<M> routingPolicy;
        private ServiceConfig config;

        /**
         * Routing defaults to none until setOutputChannels replaces both the channels and the
         * policy. The service id must be non-null and not blank, and the logic and config must be
         * non-null.
         */
        public Builder(final String serviceId, final QueryServiceLogic<Query, M> queryLogic, final OutputChannel<InformationPacket<M>> outputChannel, final ServiceConfig config) {

            this.routingPolicy = RoutingPolicies.none();

            Objects.requireNonNull(serviceId, "Service ID cannot be NULL!");
            if (serviceId.trim().isEmpty()) {
                throw new IllegalArgumentException("Service ID cannot be Empty String!");
            }
            this.serviceId = serviceId;

            Objects.requireNonNull(queryLogic, "QueryServiceLogic cannot be NULL!");
            this.queryLogic = queryLogic;

            // A null channel is replaced by a Terminus, so the service always has exactly one
            // channel by default.
            this.outputChannels = Collections.singleton(outputChannel != null ? outputChannel : new Terminus<>());

            Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
            this.config = config;
        }

        /**
         * Replaces the default single channel; both arguments must be non-null.
         */
        public Builder<M> setOutputChannels(final Collection<OutputChannel<InformationPacket<M>>> outputChannels, final RoutingPolicy<M> routingPolicy) {

            Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
            this.outputChannels = outputChannels;
            Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
            this.routingPolicy = routingPolicy;

            return this;
        }

        @Deprecated
        public Builder<M> setInputWorkerExecutorService(final InputWorkerExecutorService executor) {
            return this;
        }

        public ConfigurableQueryService<M> build() {

            // Each build call creates a new input manager named with an "_input" suffix, for
            // example "orders_input" for the id "orders".
            final InputManagerBuilder<Query, M> imb = new PacketBuildingInputManager.Builder<>(serviceId + "_input", this.config);

            return new ConfigurableQueryService<>(this.serviceId, imb, this.queryLogic, outputChannels, routingPolicy, config);
        }
    }

}
