/*
 * Runs queries for a service built on AbstractService, either right away or by handing them to a
 * ScheduledQueryManager input manager for later runs. The execute methods are synchronized with
 * each other and pass each query to the shared QueryServiceLogic. The forwarding variants also
 * send the results through the output manager. The submit, cancel and list methods are not
 * synchronized and delegate to the input manager. The Builder checks its arguments and supplies
 * defaults, then passes them to the private constructor, which wires the input manager, logic,
 * output manager, metrics and averaging strategy into the superclass.
 */
package afrl.phoenix.services.query;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.channel.Terminus;
import afrl.phoenix.core.BasicQuery;
import afrl.phoenix.core.Query;
import afrl.phoenix.framework.AbstractService;
import afrl.phoenix.framework.managers.input.ScheduledQueryManager;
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

/**
 * A query service that asynchronously executes queries on some Timed basis.
 */
public final class ScheduledQueryService<O extends Message> extends AbstractService<Query, O> implements ScheduledQueryServiceMBean<O> {

    /**
     * Passed to the EWMA averaging strategy builder in the constructor.
     */
    private static final double SMOOTHING_FACTOR = 0.5; // Controls weight given to more recent history

    /**
     * Constructs an ScheduledQueryService.
     *
     * @param serviceId The ServiceId to use.
     * @param queryLogic The QueryServiceLogic to use.
     * @param outputChannels The Output Channels to push data to.
     * @param routingPolicy The RoutingPolicy for the OutputChannels.
     * @param config The ServiceConfig.
     * @throws java.lang.Exception If the OutputChannel(s) encounters an initialization error.
     */
    private ScheduledQueryService(String serviceId, QueryServiceLogic<Query, O> queryLogic, Collection<OutputChannel<InformationPacket<O>>> outputChannels, RoutingPolicy<O> routingPolicy, ServiceConfig config) throws Exception {
        // The input manager's id is derived from the service id, so "q1" gives "q1_input"; the
        // output manager also takes the packet-latency flag from the config.
        super(
                serviceId,
                new ScheduledQueryManager.Builder<>(serviceId + "_input", config),
                queryLogic,
                OutputManagerFactory.buildOutputManager(serviceId, outputChannels, routingPolicy, config.isCalculatePacketLatency()),
                new EmbeddedServiceMetrics(serviceId),
                new EWMAAveragingStrategy.Builder(SMOOTHING_FACTOR));
    }

    @Override
    public synchronized List<InformationPacket<O>> executeQuery(Query query) {
        Objects.requireNonNull(query, "Cannot execute a NULL query!");

        // The cast holds because the constructor only ever receives a QueryServiceLogic;
        // synchronization makes this call wait while another execute method on the same service is
        // running.
        return ((QueryServiceLogic<Query, O>) super.logic).serviceAction(query);
    }

    @Override
    public synchronized String[] executeQuery(String queryAsJson) {
        Objects.requireNonNull(queryAsJson, "Cannot execute a NULL query!");

        // Stays empty, not null, when the logic returns null or no results.
        String[] stringResults = new String[0];
        List<InformationPacket<O>> results;

        // Any IllegalArgumentException, including one raised inside the logic, is rethrown as is;
        // every other exception is wrapped as an IllegalArgumentException, so callers catch a
        // single type.
        try {
            // Calling the synchronized Query overload while holding this monitor works because
            // Java monitors are reentrant.
            results = this.executeQuery(BasicQuery.valueOf(queryAsJson));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        if (results != null && !results.isEmpty()) {
            stringResults = new String[results.size()];
            // Each packet is converted to JSON in order, so element i of the array matches result
            // i.
            for (int i = 0; i < results.size(); i++) {
                stringResults[i] = results.get(i).toJSONString();
            }
        }

        return stringResults;
    }

    @Override
    public synchronized int executeForwardingQuery(Query query) {
        Objects.requireNonNull(query, "Cannot execute a NULL query!");

        try {
            // The results are computed and then routed through the output manager. An interrupt
            // during routing is rethrown as a RejectedExecutionException.
            List<InformationPacket<O>> results = ((QueryServiceLogic<Query, O>) super.logic).serviceAction(query);
            super.outManager.route(results);

            // Returns the number of packets that were handed to the output manager.
            return results.size();
        } catch (InterruptedException e) {
            throw new RejectedExecutionException(e);
        }
    }

    @Override
    public synchronized int executeForwardingQuery(String queryAsJson) {
        Objects.requireNonNull(queryAsJson, "Cannot execute a NULL query!");

        try {
            // Uses the same exception handling as the JSON executeQuery overload.
            return this.executeForwardingQuery(BasicQuery.valueOf(queryAsJson));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void submitQuery(Query query) {
        Objects.requireNonNull(query, "Cannot schedule a NULL query!");

        // Any failure inside the input manager's submit is rethrown as a
        // RejectedExecutionException.
        try {
            ((ScheduledQueryManager) super.inManager).submit(query);
        } catch (Exception e) {
            throw new RejectedExecutionException(e);
        }
    }

    @Override
    public void submitQuery(String queryAsJson) {
        Objects.requireNonNull(queryAsJson, "Cannot schedule a NULL query!");

        try {
            // A RejectedExecutionException thrown by the Query overload is caught here and wrapped
            // a second time. Parse errors also end up as a RejectedExecutionException, whereas
            // executeQuery throws an IllegalArgumentException for them.
            this.submitQuery(BasicQuery.valueOf(queryAsJson));
        } catch (Exception e) {
            throw new RejectedExecutionException(e);
        }
    }

    @Override
    public boolean cancelQuery(String queryId) {
        // The boolean comes directly from the input manager.
        return ((ScheduledQueryManager) super.inManager).cancelQuery(queryId);
    }

    @Override
    public boolean cancelAllQueries() {
        return ((ScheduledQueryManager) super.inManager).cancelAllQueries();
    }

    @Override
    public List<Query> listQueries() {
        return ((ScheduledQueryManager) this.inManager).listQueries();
    }

    /**
     * Same as calling the Builder constructor.
     */
    public static <O extends Message> Builder<O> builder(String id, QueryServiceLogic<Query, O> queryLogic, OutputChannel<InformationPacket<O>> outputChannel, ServiceConfig config) {
        return new Builder<>(id, queryLogic, outputChannel, config);
    }

    public static final class Builder<O extends Message> {

        private String serviceId;
        private QueryServiceLogic<Query, O> queryLogic;
        private Collection<OutputChannel<InformationPacket<O>>> outputChannels;
        /**
         * Used unless setOutputChannels supplies another policy.
         */
        private RoutingPolicy<O> routingPolicy = RoutingPolicies.none();
        private ServiceConfig config;

        public Builder(String id, QueryServiceLogic<Query, O> queryLogic, OutputChannel<InformationPacket<O>> outputChannel, ServiceConfig config) {
            Objects.requireNonNull(id, "Service ID cannot be NULL!");
            // Trimming means a whitespace-only id such as "  " is rejected in the same way as "".
            if (id.trim().isEmpty()) {
                throw new IllegalArgumentException("Service ID cannot be Empty String!");
            }
            this.serviceId = id;
            Objects.requireNonNull(queryLogic, "Query Service Logic cannot be NULL!");
            this.queryLogic = queryLogic;
            // A null channel is replaced by a Terminus, so the service always has exactly one
            // channel until setOutputChannels replaces it.
            this.outputChannels = Collections.singleton(outputChannel != null ? outputChannel : new Terminus());

            Objects.requireNonNull(config, "ServiceConfig token cannot be NULL!");
            this.config = config;
        }

        /**
         * Replaces the constructor's single channel; the collection reference is stored as given,
         * so changing it later before build affects the service.
         */
        public Builder<O> setOutputChannels(Collection<OutputChannel<InformationPacket<O>>> outputChannels, RoutingPolicy<O> routingPolicy) {
            Objects.requireNonNull(outputChannels, "Output Channels cannot be NULL!");
            this.outputChannels = outputChannels;
            Objects.requireNonNull(routingPolicy, "RoutingPolicy cannot be NULL!");
            this.routingPolicy = routingPolicy;

            return this;
        }

        /**
         * Each call creates a new service; an error while the output channels initialize is passed
         * on to the caller.
         */
        public ScheduledQueryService<O> build() throws Exception {
            return new ScheduledQueryService<>(this.serviceId,
                    this.queryLogic,
                    this.outputChannels,
                    this.routingPolicy,
                    this.config);
        }
    }

}
