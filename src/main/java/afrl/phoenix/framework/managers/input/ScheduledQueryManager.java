/*
 * Runs Queries against a QueryServiceLogic on a shared scheduled thread pool and passes each run's
 * InformationPackets to an OutputManager. submit sends a Query one of two ways: to a single run
 * with no delay, or, when its SCHEDULED attribute parses as true, to a fixed-rate schedule whose
 * Worker and Future are kept in two concurrent maps. startWorkers reschedules every kept Worker
 * and marks the manager available. stopWorkers cancels and clears the Futures but keeps the
 * Workers, so a later start resumes them, and shutdown only acts once the manager is stopped. A
 * QueryWorker whose end date has passed calls cancelQuery for its own Query ID.
 */
package afrl.phoenix.framework.managers.input;

import afrl.phoenix.core.Data;
import afrl.phoenix.core.Query;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.query.QueryServiceLogic;
import afrl.phoenix.util.TerminationTimeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link InputManager} that uses a {@link ScheduledExecutorService} and {@link Future}
 * objects to manage and control its inputs. Submitted Queries marked as scheduled are maintained and
 * reprocessed at a fixed rate; all other Queries are processed once. Worker-pool related operations
 * of the InputManager API are not supported.
 *
 * @param <O> Output type of {@link Message} for the InputManager to supply to the {@link OutputManager}
 */
public final class ScheduledQueryManager<O extends Message> implements InputManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledQueryManager.class);

    /**
     * Derived once in the constructor, e.g. service ID "svc1" gives "svc1_ScheduledQueryManager".
     */
    private final String managerId;

    private final String policyReport;

    // executor service used to schedule and manage Queries
    private final ScheduledExecutorService inputExecutor;

    // number of Threads in which to run in the ScheduledExecutorService
    private final int numberInputWorkers;

    // makes sure application is sane and up-to-spec
    private int maximumInputWorkers = MAXIMUM_NUMBER_OF_WORKERS;

    // maintain list of localized Workers to manage/reference Future and to assist with deletion/cancellation if necessary
    private final ConcurrentMap<String, ScheduledQueryManager<O>.QueryWorker> workers = new ConcurrentHashMap<>();

    // mirrors SchedularExecutorService list of Futures as a Map instead of a List for easier access to Futures
    // remove when Future cancels versus when job completes
    private final ConcurrentMap<ScheduledQueryManager<O>.QueryWorker, Future<?>> futures = new ConcurrentHashMap<>();

    // COMPOSITION - each worker will hold a reference to a metadata-sensitive
    // Service Logic object to make this code thread-safe
    private final QueryServiceLogic<Query, O> qsl;

    // COMPOSITION - need to know where to send the output once it is produced
    private final OutputManager<O> output;

    // METRICS & INSTRUMENTATION
    private final AtomicLong numberOfMessagesHandled = new AtomicLong(0L);


    /**
     * Volatile because isAvailable reads it without the lock; only the synchronized startWorkers
     * and stopWorkers write it, and submit reads it under the lock.
     */
    private volatile boolean available = false;


    /**
     *
     * Private constructor to be used only by the {@link Builder}. It will create an InputManager
     * with the specified attributes using a {@link ScheduledExecutorService} for execution.
     *
     * @param   serviceId       UID for the Service.
     * @param   qsl             metadata-sensitive Service Logic implementation for processing Queries
     * @param   output          the {@link OutputManager} to handle {@link InformationPacket} routing and distribution
     * @param   config          {@link ServiceConfig} object used to specify Service configuration details
     */
    private ScheduledQueryManager(final String serviceId, QueryServiceLogic<Query, O> qsl,
                                  OutputManager<O> output, ServiceConfig config) {

        // A null ID fails here with a NullPointerException carrying this message; an empty ID
        // fails on the next check.
        Objects.requireNonNull(serviceId, "ScheduledQueryManager UID not allowed to be NULL!");
        if (serviceId.isEmpty()) {
            throw new IllegalArgumentException("ScheduledQueryManager UID not allowed to be Empty!");
        }
        this.managerId = serviceId + "_ScheduledQueryManager";

        Objects.requireNonNull(qsl, "QueryServiceLogic not allowed to be NULL!");
        this.qsl = qsl;

        Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
        this.output = output;

        // First checks the configured maximum against the class-wide ceiling, then narrows this
        // field to it. For example, a ceiling of 10 and a configured maximum of 4 leave 4 here, so
        // the worker count below must be between 1 and 4.
        if ((config.getMaximumInputWorkers() < 1) || (config.getMaximumInputWorkers() > maximumInputWorkers)) {
            throw new IllegalArgumentException("MaximumInputWorkers not allowed to be less than 1 or greater than " +
                    maximumInputWorkers + "!");
        } else {
            this.maximumInputWorkers = config.getMaximumInputWorkers();
        }

        if ((config.getNumberOfInputWorkers() < 1) || (config.getNumberOfInputWorkers() > this.maximumInputWorkers) ) {
            throw new IllegalArgumentException("ScheduledQueryManager's number of InputWorkers not allowed to be less than 1 or exceed " +
                    this.maximumInputWorkers + "!");
        } else {
            this.numberInputWorkers = config.getNumberOfInputWorkers();
            // All scheduled and single-run Queries share this fixed number of pool threads.
            this.inputExecutor = Executors.newScheduledThreadPool(this.numberInputWorkers);
        }

        // Uses the runtime simple class name of the logic passed in, so a subclass shows its own
        // name.
        this.policyReport = managerId + " manages submitted Queries to be applied to the " +
                qsl.getClass().getSimpleName() + " QueryServiceLogic and creating InformationPackets. " +
                "Submitted Queries are maintained and reprocessed on a scheduled basis.";
 }


    @Override
    public String getID() {
        return this.managerId;
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public String getMangerPolicy() {
        return this.policyReport;
    }

    /**
     * Synchronized so that map updates and scheduling for one Query ID cannot interleave with
     * cancelQuery or startWorkers. While the manager is unavailable, a submitted Query is dropped
     * without error.
     */
    public synchronized void submit(Query query) throws Exception {
        if (this.available) {
            // Only a value that Boolean.parseBoolean reads as true, in any letter case, selects
            // the fixed-rate path; a missing attribute defaults to "false" and gives a single run.
            if (Boolean.parseBoolean(query.getExpression().getAttribute("SCHEDULED", "false"))) {
                // Each Worker gets its own logic object from qsl.getLogic(), so runs of different
                // Queries do not share one logic instance.
                ScheduledQueryManager<O>.QueryWorker worker =
                        new QueryWorker(query, (QueryServiceLogic<Query, O>) qsl.getLogic());
                // Scheduling comes before any map update, so a bad attribute leaves both maps
                // unchanged and the exception reaches the caller. The empty defaults make
                // Long.parseLong or TimeUnit.valueOf throw, and a period of zero or less makes the
                // executor throw. For example, INITIAL_DELAY=5, PERIOD=60 and TIME_UNIT=SECONDS
                // run the Query after 5 seconds and then every 60 seconds.
                ScheduledFuture<?> future = this.inputExecutor.scheduleAtFixedRate(worker,
                        Long.parseLong(query.getExpression().getAttribute("INITIAL_DELAY", "")),
                        Long.parseLong(query.getExpression().getAttribute("PERIOD", "")),
                        TimeUnit.valueOf(query.getExpression().getAttribute("TIME_UNIT", "")));

                // refresh Worker and corresponding Future if this Query has been replaced
                if (workers.get(query.getID()) == null) {
                    workers.putIfAbsent(query.getID(), worker);
                } else {
                    // replace returns the Worker previously held for this ID; its Future is looked
                    // up by that old Worker.
                    ScheduledQueryManager<O>.QueryWorker previous = workers.replace(query.getID(), worker);
                    // stop the replaced Worker's schedule so it does not keep running unmanaged
                    if (previous != null) {
                        Future<?> previousFuture = futures.remove(previous);
                        if (previousFuture != null) {
                            // cancel(true) also interrupts the old Worker if it is running at this
                            // moment.
                            previousFuture.cancel(true);
                        }
                    }
                }
                // Futures are keyed by Worker identity because QueryWorker does not override
                // equals or hashCode.
                if (futures.get(worker) == null) {
                    futures.putIfAbsent(worker, future);
                } else {
                    futures.replace(worker, future);
                }
            } else {
                // A single run is kept in neither map, so cancelQuery, listQueries, stopWorkers
                // and startWorkers never see it.
                this.inputExecutor.schedule(new QueryWorker(query, (QueryServiceLogic<Query, O>) qsl.getLogic()),
                        0, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Synchronized, and also called from pool threads by an expired QueryWorker. An ID with no
     * registered Worker returns true. Because && short-circuits, once one step fails the later
     * steps are not attempted. After stopWorkers the futures map is empty, so only the Worker
     * entry is removed.
     */
    public synchronized boolean cancelQuery(String queryId) {
        Objects.requireNonNull(queryId, "Cannot address a Query with NULL ID!");
        if (queryId.isEmpty()) {
            throw new IllegalArgumentException("Cannot address a Query with Empty ID!");
        }

        boolean success = true;
        ScheduledQueryManager<O>.QueryWorker worker = workers.get(queryId);
        if (worker != null) {
            success = success && workers.remove(queryId, worker);
            Future<?> future = futures.get(worker);
            if (future != null) {
                success = success && future.cancel(true);
            }
            // A missing Future counts as success, so a Worker registered while stopped is removed
            // cleanly.
            success = success && (future == null || futures.remove(worker, future));
        }

        return success;
    }

    /**
     * The call sits left of && so every Query is still cancelled after one fails. Removing keys
     * during the loop is allowed because ConcurrentHashMap iterators are weakly consistent, and
     * the nested synchronized call re-enters the lock this thread already holds.
     */
    public synchronized boolean cancelAllQueries() {
        boolean success = true;
        for (String queryId: this.workers.keySet()) {
            success = this.cancelQuery(queryId) && success;
        }

        return success;
    }

    /**
     * Not synchronized, so the result is a weakly consistent snapshot of the scheduled Queries
     * only. With no Workers it returns an immutable empty list; otherwise it returns a new
     * ArrayList.
     */
    public List<Query> listQueries() {
        List<Query> queries;

        if (workers.size() == 0) {
            queries = Collections.emptyList();
        } else {
            Collection<ScheduledQueryManager<O>.QueryWorker> workers = this.workers.values();
            queries = new ArrayList<>(workers.size());
            Iterator<ScheduledQueryManager<O>.QueryWorker> workerItr = workers.iterator();
            while (workerItr.hasNext()) {
                queries.add(workerItr.next().query);
            }
        }

        return queries;
    }

    /**
     * submit only registers Workers while the manager is available, so on a first start there is
     * nothing to reschedule. The loop only does work after a stop. Each initial delay counts again
     * from this call.
     */
    @Override
    public synchronized void startWorkers() throws LifecycleException {
        if (!available) {
            Iterator<ScheduledQueryManager<O>.QueryWorker> workerItr = workers.values().iterator();
            while (workerItr.hasNext()) {
                ScheduledQueryManager<O>.QueryWorker worker = workerItr.next();
                try {
                    ScheduledFuture<?> future = this.inputExecutor.scheduleAtFixedRate(worker,
                            Long.parseLong(worker.query.getExpression().getAttribute("INITIAL_DELAY", "")),
                            Long.parseLong(worker.query.getExpression().getAttribute("PERIOD", "")),
                            TimeUnit.valueOf(worker.query.getExpression().getAttribute("TIME_UNIT", "")));
                    if (futures.get(worker) == null) {
                        futures.putIfAbsent(worker, future);
                    } else {
                        futures.replace(worker, future);
                    }
                } catch (RejectedExecutionException | IllegalArgumentException | ClassCastException
                        | UnsupportedOperationException e) {
                    // NumberFormatException is a subclass of IllegalArgumentException and is
                    // wrapped here too. Workers rescheduled earlier in the loop stay scheduled
                    // while available stays false.
                    throw new LifecycleException("QueryWorker " + worker.query.getID() + " could not be started!", e);
                }
            }

            available = true;
        }
    }

    @Override
    public synchronized void stopWorkers() {
        if (available) {
            Iterator<Future<?>> futureItr = futures.values().iterator();
            while (futureItr.hasNext()) {
                Future<?> future = futureItr.next();
                if (future != null) {
                    future.cancel(true);
                }
            }
            futures.clear();

            available = false;
        }
    }

    @Override
    public synchronized void shutdown() throws LifecycleException {
        if (!available) {
            this.inputExecutor.shutdown();
            this.workers.clear();
            if (!qsl.cleanup()) {
                throw new LifecycleException("ScheduledQueryManager " + managerId +
                        " failed to shutdown completely.");
            }
        }
    }

    @Override
    public int getNumberOfWorkers() {
        // The thread count fixed at construction; addWorker and removeWorker cannot change it.
        return this.numberInputWorkers;
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public boolean addWorker() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public boolean removeWorker() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public boolean retireWorker(Future<?> workerFuture) {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public long getAverageMessageWaitTime() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public void resetAverageMessageWaitTime() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public long getAverageMessageHandlingTime() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public void resetAverageMessageHandlingTime() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    @Override
    public long getNumberOfMessagesHandled() {
        // Counts InformationPackets routed, not Query runs; each successful run adds the size of
        // its result list.
        return this.numberOfMessagesHandled.get();
    }

    @Override
    public void resetStats() {
        // getAndSet discards the previous count; a run finishing at the same moment may add to
        // either side of the reset.
        this.numberOfMessagesHandled.getAndSet(0L);
    }

    @Override
    public int getMaximumNumberOfWorkers() {
        // Returns the configured maximum as narrowed in the constructor, not the class-wide
        // ceiling.
        return this.maximumInputWorkers;
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public long getFirstMessageHandledTime() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * Not supported for this InputManager.
     */
    @Override
    public long getLastMessageHandledTime() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

    /**
     * setServiceLogic and setOutputManager must be called before build, because the constructor
     * rejects a null logic or output.
     */
    public static <I extends Data, O extends Message> Builder<I, O> builder(final String serviceId,
                                                                            final ServiceConfig config) {
        return new Builder<>(serviceId, config);
    }

    // PRIVATE INNER CLASS
    private class QueryWorker implements Runnable {

        private final Query query;

        /**
         * The Worker's own logic copy, separate from the manager's qsl, which only shutdown cleans
         * up.
         */
        private final QueryServiceLogic<Query, O> qsl;

        /**
         * Epoch milliseconds from END_DATE; 0 means the Query never expires.
         */
        private final long expirationDate;

        public QueryWorker(Query query, QueryServiceLogic<Query, O> qsl) {
            this.query = query;
            this.qsl = qsl;

            String endDate = query.getExpression().getAttribute("END_DATE", "");
            if (endDate.isEmpty()) {
                this.expirationDate = 0L;
            } else {
                // An exception from the conversion reaches submit before anything is scheduled or
                // registered.
                this.expirationDate = TerminationTimeHelper.getMillisecondTime(endDate);
            }
        }

        public void run() {
            try {
                // An expired Worker removes itself through the manager and returns without running
                // its Query. A single-run Worker is not registered, so cancelQuery only touches
                // the fixed-rate Worker registered under the same ID, if there is one.
                if ((expirationDate != 0L) && (expirationDate < System.currentTimeMillis())) {
                    cancelQuery(query.getID());
                    return;
                }
            } catch (Exception e) {
                // When cancelling throws, the error is logged and control falls through to the
                // second try, so the Query still runs this time.
                LOGGER.error("Query " + query.getID() + " executing " + query.getExpression().getExpression() +
                        " could not be cancelled when expiration date was reached!", e);
            }

            try {
                // Any exception is caught and logged, which keeps the fixed-rate schedule alive;
                // an exception escaping run would stop all later executions of the task.
                List<InformationPacket<O>> results = this.qsl.serviceAction(query);

                output.route(results);
                // Counted only after route returns, so packets from a failed routing are not
                // counted.
                numberOfMessagesHandled.getAndAdd(results.size());
            } catch (Exception e) {
                LOGGER.error("Query " + query.getID() + " executing " + query.getExpression().getExpression() +
                        " could not complete successfully!", e);
            }
        }
    }


    // BUILDER PATTERN
    public static final class Builder<I extends Data, O extends Message> implements InputManagerBuilder<Query, O> {

        // Required parameters
        private final String serviceId;
        private final ServiceConfig config;
        private QueryServiceLogic<Query, O> qsl;
        private OutputManager<O> output;

        /**
         * Stores the arguments without checking them; validation happens in the manager's
         * constructor when build is called.
         */
        public Builder(final String serviceId, final ServiceConfig config) {
            this.serviceId = serviceId;
            this.config = config;
        }

        @Override
        public InputManagerBuilder<Query, O> setServiceLogic(ServiceLogic<Query, O> logic) {
            // A logic object that is not a QueryServiceLogic fails here with a ClassCastException.
            this.qsl = (QueryServiceLogic<Query, O>) logic;

            return this;
        }

        @Override
        public InputManagerBuilder<Query, O> setOutputManager(OutputManager<O> output) {
            this.output = output;

            return this;
        }

        @Override
        public InputManagerBuilder<Query, O> setInputWorkerExecutorService(InputWorkerExecutorService executor) {
            throw new UnsupportedOperationException("Alternate InputWorkerExecutorServices not currently supported!");
        }

        @Override
        public InputManager build() {
            // Each call builds a separate manager with its own thread pool.
            return new ScheduledQueryManager<>(serviceId, qsl, output, config);
        }
    }
}
