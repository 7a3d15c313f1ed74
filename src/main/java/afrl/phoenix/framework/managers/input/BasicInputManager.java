/*
 * Runs a service's input side: a pool of input workers, each built with the shared input channel,
 * its own copy of the service logic and the shared OutputManager. The kind of worker is fixed at
 * construction from the logic's interface and the batching setting, and the configured number of
 * workers is created then but not submitted. startWorkers submits every worker to the
 * InputWorkerExecutorService and keeps each future in the workers map; stopWorkers cancels them
 * and polls until none report running, and shutdown is only allowed after that. Message counts of
 * workers that leave the pool are folded into a running total, so statistics survive worker
 * turnover. Instances come from the Builder, which supplies a default executor.
 */
package afrl.phoenix.framework.managers.input;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.channel.InstrumentedChannel;
import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.components.InputChannelConfigurator;
import afrl.phoenix.framework.components.InputChannelController;
import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.PipelinePacketsLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods that change the workers map are synchronized on this instance; stopWorkers and
 * removeWorker pause with wait on that same monitor, which releases it so retireWorker and other
 * synchronized calls can run in the meantime.
 */
public final class BasicInputManager<I extends Message, O extends Message> implements InputManager,
		InputChannelController, InputChannelConfigurator<I> {

	private static final Logger LOGGER = LoggerFactory.getLogger(BasicInputManager.class);

	/* The amount of time (nanoseconds) to wait for an input worker to report it has stopped running */
	private static final int REMOVE_WORKER_WAIT_INTERVAL = 10000;
	/**
	 * Pause in milliseconds between checks in stopWorkers.
	 */
	private static final int STOP_WORKERS_WAIT_INTERVAL = 5;

	/**
	 * Built as serviceId plus "_BasicInputManager", e.g. "svc1_BasicInputManager"; passed to every
	 * worker and used in the policy report and in error messages.
	 */
	private final String managerId;

	private final String policyReport;

	/** The input channel feeding messages to the logic */
	private InputChannel<InformationPacket<I>> channel;

	// The input workers mapped to their submitted futures (null until the
	// worker has been submitted)
	private final Map<InputWorker, Future<?>> workers;

	/**
	 * This manager registers itself with the executor in the constructor, and shutdown calls
	 * shutdownNow on it.
	 */
	private final InputWorkerExecutorService inputExecutor;

	/* This is the instance of the logic being run by this engine */
	private final ServiceLogic<I, O> logic;

	/**
	 * Shared by all workers as the destination of their results.
	 */
	private final OutputManager<O> output;

	/**
	 * PIPELINE goes with OneToOnePacketLogic, SCATTERING with OneToManyPacketLogic, and BATCHING
	 * whenever the config asks for batching.
	 */
	public static enum WorkerType {
		PIPELINE, BATCHING, SCATTERING;
	}

	/* The count of the all messaged handled by destroyed workers */
	private final AtomicLong messageCount = new AtomicLong(0);

	/* Indicates type of worker reserved for input manager */
	private WorkerType workerType;

	/* The maximum number of workers this pattern may use */
	private int maximumInputWorkers;
	/**
	 * Target pool size from the config; startWorkers adds workers until the map holds this many or
	 * addWorker refuses.
	 */
	private int numberOfInputWorkers;

	/**
	 * Volatile so isAvailable can read it without the lock; it also decides whether addWorker
	 * submits a new worker at once and whether retireWorker replaces one.
	 */
	private volatile boolean workersRunning = false;

	/**
	 * Both batch triggers are only set when batching is configured and stay zero otherwise.
	 */
	private int batchSizeTriggerInBytes;

	private long batchTimeTriggerInMillis;

	private BasicInputManager(final String serviceId, //NOPMD Excessive Parameter List (request for comment)
			final ServiceLogic<I, O> logic, final InputChannel<InformationPacket<I>> channel,
			final OutputManager<O> output, final ServiceConfig config, final InputWorkerExecutorService executor) {

		Objects.requireNonNull(serviceId, "UID not allowed to be NULL!");
		if (serviceId.isEmpty()) {
			throw new IllegalArgumentException("UID not allowed to be Empty!");
		}
		this.managerId = serviceId + "_" + this.getClass().getSimpleName();

		Objects.requireNonNull(config, "ServiceConfig not allowed to be NULL!");
		this.maximumInputWorkers = config.getMaximumInputWorkers();
		this.numberOfInputWorkers = config.getNumberOfInputWorkers();

		this.workers = new HashMap<>();

		Objects.requireNonNull(executor, "InputWorkerExecutorService not allowed to be NULL!");
		this.inputExecutor = executor;
		// Registration happens before the remaining arguments are checked, so a later
		// NullPointerException still leaves the executor holding this instance.
		this.inputExecutor.registerInputManager(this);

		Objects.requireNonNull(logic, "ServiceLogic not allowed to be NULL!");
		this.logic = logic;

		Objects.requireNonNull(channel, "Input Channel not allowed to be NULL!");
		this.channel = channel;

		Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
		this.output = output;

		// Order matters: a logic implementing both interfaces ends up SCATTERING, and batching
		// overrides either choice; the cast in createNewWorker relies on this choice matching the
		// logic's actual type.
		if (this.logic instanceof OneToOnePacketLogic) {
			this.workerType = WorkerType.PIPELINE;
		}
		if (this.logic instanceof OneToManyPacketLogic) {
			this.workerType = WorkerType.SCATTERING;
		}
		if (config.isBatching()) {
			this.workerType = WorkerType.BATCHING;
			this.batchSizeTriggerInBytes = config.getBatchSizeTriggerInBytes();
			this.batchTimeTriggerInMillis = config.getBatchTimeTriggerInMillis();
		}

		try {

			// Workers created here are only put into the map with a null future; nothing runs
			// until startWorkers.
			for (int i = 0; i < config.getNumberOfInputWorkers(); i++) {

				this.createNewWorker();

			}
		} catch (final ServiceLogic.ServiceLogicConstructionException e) {
			// NOTE: If the logic cannot be initialized at start up there is no
			// point building this object at all.
			throw new IllegalStateException(e);
		}

		// Names the logic's runtime class, so the report shows the concrete implementation.
		this.policyReport = this.managerId + " manages InputWorkers that process InformationPackets from and "
				+ "InputChannel via the " + logic.getClass().getSimpleName();
	}

	@Override
	public String getID() {
		return this.managerId;
	}

	/**
	 * Only fills a missing channel; workers already created keep the channel they were built with,
	 * so a new channel reaches only workers created afterwards.
	 */
	@Override
	public synchronized boolean setChannel(final InputChannel<InformationPacket<I>> inputChannel) {

		boolean success = false;
		if (this.channel == null) {
			this.channel = inputChannel;
			success = true;
		}
		return success;
	}

	@Override
	public String getInputChannelId() {
		return this.channel.getID();
	}

	@Override
	public InputChannel<InformationPacket<I>> removeChannel() {

		// Leaves the field null so a later setChannel can succeed; existing workers still hold the
		// removed channel.
		final InputChannel<InformationPacket<I>> tempChannel = this.channel;
		this.channel = null;
		return tempChannel;
	}

	@Override
	public int getMaximumNumberOfWorkers() {
		return this.maximumInputWorkers;
	}

	/**
	 * Counts every created worker, submitted or not.
	 */
	@Override
	public int getNumberOfWorkers() {
		return this.workers.size();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public synchronized void startWorkers() {

		// the workers retired by a stop are replaced
		while (this.workers.size() < this.numberOfInputWorkers && this.addWorker());
		// While topping up above, addWorker only creates workers because workersRunning is still
		// false; here every worker is submitted and its future replaces the stored one, and the
		// flag is set only after all submissions.
		for (final Map.Entry<InputWorker, Future<?>> workerEntry : this.workers.entrySet()) {
			workerEntry.setValue(this.inputExecutor.submit(workerEntry.getKey()));
		}

		this.workersRunning = true;
	}

	@Override
	public synchronized void stopWorkers() throws LifecycleException {

		// Cleared first so addWorker and retireWorker stop submitting new workers while the pool
		// winds down.
		this.workersRunning = false;
		for (final Future<?> workerFuture : this.workers.values()) {

			if (workerFuture != null) {
				workerFuture.cancel(true);
			}
		}

		// Each pass recomputes whether any worker still reports running, then pauses
		// STOP_WORKERS_WAIT_INTERVAL ms. The workers stay in the map, so startWorkers can resubmit
		// them later.
		boolean running = true;
		while (running) {
			running = false;
			for (final InputWorker worker : this.workers.keySet()) {
				running |= worker.isRunning();
			}
			try {
				this.wait(STOP_WORKERS_WAIT_INTERVAL);
			} catch (final InterruptedException e) {
				// An interrupt aborts the wait, so some workers may still be running when this is
				// thrown.
				throw new LifecycleException("Interrupted while waiting for InputWorkers to complete", e);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		return this.workersRunning;
	}

	@Override
	public void shutdown() throws LifecycleException {

		// Precondition: stopWorkers must have run first.
		if (this.workersRunning) {
			throw new LifecycleException("BasicInputManager " + this.managerId
					+ " cannot be shutdown if it InputWorkers are still running! Stop workers first!");
		}

		this.inputExecutor.shutdownNow();

		// Only the logic passed to the constructor is cleaned up here, not the copies obtained
		// through getLogic for each worker.
		if (!this.logic.cleanup()) {
			throw new LifecycleException("BasicInputManager " + this.managerId + " failed to shutdown completely.");
		}

	}

	@Override
	public synchronized boolean addWorker() {

		boolean success = false;

		// The cap counts unsubmitted workers too.
		if (this.workers.size() < this.maximumInputWorkers) {

			InputWorker worker = null;
			try {

				worker = this.createNewWorker();
				// While stopped, the worker waits in the map with a null future until startWorkers
				// submits it; success is reported either way.
				if (this.workersRunning) {
					this.workers.put(worker, this.inputExecutor.submit(worker));
				}
				success = true;

			} catch (final ServiceLogic.ServiceLogicConstructionException | RejectedExecutionException e) {
				// On a rejected submit the created worker is dropped; if getLogic failed, worker
				// is still null and nothing had been added.
				this.workers.remove(worker);
				success = false;
			}

		}

		return success;
	}

	@SuppressWarnings("unchecked")
	private InputWorker createNewWorker() throws ServiceLogic.ServiceLogicConstructionException {
		
		final InputWorker worker;
		// Each worker gets its own logic from getLogic, cast to the interface its type needs,
		// while sharing the channel and output; the worker is registered with a null future before
		// it is returned.
		switch (this.workerType) {
		case PIPELINE:
			worker = new PipelineInputWorker<I, O>(this.getID(), this.channel, (OneToOnePacketLogic<I, O>) this.logic.getLogic(),
					this.output);
			break;
		case SCATTERING:
			worker = new ScatteringInputWorker<I, O>(this.getID(), this.channel, (OneToManyPacketLogic<I, O>) this.logic.getLogic(),
					this.output);
			break;
		case BATCHING:
			worker = new BatchingInputWorker<I, O>(this.getID(), this.channel, (PipelinePacketsLogic<I, O>) this.logic.getLogic(),
					this.output, this.batchSizeTriggerInBytes, this.batchTimeTriggerInMillis);
			break;
		default:
			worker = new PipelineInputWorker<I, O>(this.getID(), this.channel, (OneToOnePacketLogic<I, O>) this.logic.getLogic(),
					this.output);
			break;
		}
		
		this.workers.put(worker, null);
		return worker;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public synchronized boolean removeWorker() {

		boolean success = false;

		// The last remaining worker is never removed.
		if (this.workers.size() > 1) {

			if (this.workers.entrySet().iterator().hasNext()) {

				//NOTE: There is no need to be nice about terminating the
				//Thread. The input manager waits for all threads to stop before
				//modifying its state.
				success = true;

				// Takes whichever entry the HashMap iterates first, so which worker goes is
				// arbitrary.
				final Map.Entry<InputWorker, Future<?>> workerEntry = this.workers.entrySet().iterator().next();
				// A null (unsubmitted) or finished future needs no cancel; otherwise success
				// follows whether the cancel took effect.
				if (workerEntry.getValue() != null && !workerEntry.getValue().isDone()) {
					success = workerEntry.getValue().cancel(true);
				}
				// The removal must hand back the same future; Objects.equals lets a null future
				// match as well.
				success = success && Objects.equals(workerEntry.getValue(), this.workers.remove(workerEntry.getKey()));

				if (success) {

					// Now that the process is dead, wait for the structure to
					// reflect that the thread has been destroyed
					boolean interrupted = false;
					// Pauses in 10 000 ns waits until the worker reports it has stopped; an
					// interrupt is recorded but does not end the loop, and the flag is restored
					// afterwards.
					while (workerEntry.getKey().isRunning()) {
						try {
							this.wait(0, REMOVE_WORKER_WAIT_INTERVAL);
						} catch (final InterruptedException e) {
							LOGGER.warn("Interrupted while waiting for InputWorker to complete!", e);
							interrupted = true;
						}
					}
					if (interrupted) {
						Thread.currentThread().interrupt();
					}

					// Adding the departing worker's count keeps it in the total that
					// getNumberOfMessagesHandled reports.
					final long lastHandled = workerEntry.getKey().getNumberOfMessagesHandled();
					this.messageCount.addAndGet(lastHandled);
				}

			}
		}
		return success;
	}

	/**
	 * Looks up the worker by its future; unsubmitted workers with a null future never match, and
	 * an unknown future returns false without changing anything.
	 */
	@Override
	public synchronized boolean retireWorker(final Future<?> workerFuture) {

		InputWorker worker = null;

		for (final Map.Entry<InputWorker, Future<?>> workerEntry : this.workers.entrySet()) {

			final Future<?> future = workerEntry.getValue();

			if (future == null) {
				continue;
			} else if (future.equals(workerFuture)) {
				worker = workerEntry.getKey();
				break;
			}
		}

		if (worker == null) {
			return false;
		}

		// Cancelling here also marks the future cancelled, which blocks the replacement below;
		// only a future that was already done on its own leads to a new worker, still subject to
		// the addWorker cap.
		if (!workerFuture.isDone()) {
			workerFuture.cancel(true);
		}

		final boolean success = workerFuture.equals(this.workers.remove(worker));

		final long lastHandled = worker.getNumberOfMessagesHandled();
		this.messageCount.addAndGet(lastHandled);

		// a worker that ended by itself is replaced while the workers run
		if (this.workersRunning && !workerFuture.isCancelled()) {
			this.addWorker();
		}

		return success;
	}

	@Override
	public String getInputChannelStats() {
		
		String channelStats = "";

		// Returns an empty string unless the channel is an InstrumentedChannel; the three
		// statistics are read from its map under fixed keys.
		if (channel instanceof InstrumentedChannel) {

			channelStats = new StringBuilder().append("Input Channel name: ").append(this.channel.getID())
					.append('\n').append("Input Channel Size: ")
					.append(((InstrumentedChannel) this.channel).size()).append('\n')
					.append("Input Channel Average Size: ")
					.append(((InstrumentedChannel) channel).getChannelStatistics()
							.get("AVERAGE_CHANNEL_SIZE"))
					.append("\nInput Channel Max: ")
					.append(((InstrumentedChannel) channel).getChannelStatistics()
							.get("MAXIMUM_CHANNEL_SIZE"))
					.append("\nInput Channel Capacity: ")
					.append(((InstrumentedChannel) channel).getChannelStatistics()
							.get("CHANNEL_CAPACITY"))
					.append('\n').toString();

		}

		return channelStats;
	}

	@Override
	public synchronized void resetStats() {

		// Clears the total kept for departed workers as well as each live worker's statistics.
		this.messageCount.set(0);
		for (final InputWorker worker : this.workers.keySet()) {
			worker.resetStats();
		}
	}

	@Override
	public synchronized void resetAverageMessageWaitTime() {

		for (final InputWorker worker : this.workers.keySet()) {
			worker.resetAverageMessageWaitTime();
		}

	}

	@Override
	public synchronized long getAverageMessageWaitTime() {

		long waitTime = 0;
		for (final InputWorker worker : this.workers.keySet()) {
			waitTime += worker.getAverageMessageWaitTime();
		}

		// Mean of the per-worker averages with integer division, e.g. 10, 20 and 25 give 55 / 3 =
		// 18; an empty pool gives 0.
		return this.workers.isEmpty() ? 0 : waitTime / this.workers.size();
	}

	@Override
	public synchronized void resetAverageMessageHandlingTime() {

		for (final InputWorker worker : this.workers.keySet()) {
			worker.resetAverageMessageHandlingTime();
		}
	}

	@Override
	public synchronized long getAverageMessageHandlingTime() {

		long handlingTime = 0;
		for (final InputWorker worker : this.workers.keySet()) {
			handlingTime += worker.getAverageMessageHandlingTime();
		}

		return this.workers.isEmpty() ? 0 : handlingTime / this.workers.size();
	}

	@Override
	public synchronized long getNumberOfMessagesHandled() {

		long messageCount = 0;
		for (final InputWorker worker : this.workers.keySet()) {
			// Each worker's counter is drained and folded into messageCount, so the result is
			// cumulative: with 100 from departed workers and live counts 5 and 7 it returns 112,
			// and a second call with no new messages returns 112 again.
			final long lastHandled = worker.getNumberOfMessagesHandledAndReset();
			messageCount += lastHandled;
		}

		return this.messageCount.addAndGet(messageCount);
	}

	@Override
	public synchronized long getFirstMessageHandledTime() {

		// Starts at Long.MAX_VALUE, which is returned unchanged when there are no workers.
		long firstTime = Long.MAX_VALUE;
		for (final InputWorker worker : this.workers.keySet()) {
			if (worker.getFirstMessageHandledTime() < firstTime) {
				firstTime = worker.getFirstMessageHandledTime();
			}
		}
		return firstTime;
	}

	@Override
	public synchronized long getLastMessageHandledTime() {

		// Starts at 0, which is returned when there are no workers.
		long lastTime = 0;
		for (final InputWorker worker : this.workers.keySet()) {
			if (worker.getLastMessageHandledTime() > lastTime) {
				lastTime = worker.getLastMessageHandledTime();
			}
		}
		return lastTime;
	}

	@Override
	public String getMangerPolicy() {
		return this.policyReport;
	}

	public static final <I extends Message, O extends Message> Builder<I, O> builder(final String serviceId,
			final InputChannel<InformationPacket<I>> channel, final ServiceConfig config) {
		return new Builder<I, O>(serviceId, channel, config);
	}

	public static final class Builder<I extends Message, O extends Message> implements InputManagerBuilder<I, O> {

		private final String serviceId;
		private final InputChannel<InformationPacket<I>> channel;
		private final ServiceConfig config;

		private InputWorkerExecutorService executor;
		private ServiceLogic<I, O> logic;
		private OutputManager<O> output;

		public Builder(final String serviceId, final InputChannel<InformationPacket<I>> channel,
				final ServiceConfig config) {
			Objects.requireNonNull(serviceId, "Service ID not allowed to be NULL!");
			if (serviceId.isEmpty()) {
				throw new IllegalArgumentException("Service ID not allowed to be Empty!");
			}
			this.serviceId = serviceId;

			Objects.requireNonNull(config, "ServiceConfig not allowed to be NULL!");
			this.config = config;

			// Default executor sized to the configured maximum worker count;
			// setInputWorkerExecutorService can replace it before build.
			this.executor = new EmbeddedInputWorkerExecutorService(this.config.getMaximumInputWorkers());

			Objects.requireNonNull(channel, "Input Channel not allowed to be NULL!");
			this.channel = channel;
		}

		@Override
		public InputManagerBuilder<I, O> setServiceLogic(final ServiceLogic<I, O> logic) {
			Objects.requireNonNull(logic, "ServiceLogic not allowed to be NULL!");
			this.logic = logic;
			return this;
		}

		@Override
		public InputManagerBuilder<I, O> setOutputManager(final OutputManager<O> output) {
			Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
			this.output = output;
			return this;
		}

		@Override
		public InputManagerBuilder<I, O> setInputWorkerExecutorService(final InputWorkerExecutorService executor) {

			Objects.requireNonNull(executor, "InputWorkerExecutorService not allowed to be NULL!");
			this.executor = executor;

			return this;

		}

		@Override
		public InputManager build() {
			// Logic and output have no defaults, so build refuses to run until both setters have
			// been called.
			if (this.logic == null) {
				throw new IllegalStateException(
						"Cannot construct BasicInputManager without providing a ServiceLogic!");
			}
			if (this.output == null) {
				throw new IllegalStateException(
						"Cannot construct BasicInputManager without providing an OutputManager!");
			}

			return new BasicInputManager<I, O>(this.serviceId, this.logic, //NOPMD Unnecessary final modifier (Style)
					this.channel, this.output, this.config, this.executor);
		}

	}

}
