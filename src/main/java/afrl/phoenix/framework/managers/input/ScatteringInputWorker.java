/*
 * Runs a loop that takes packets from one input channel and turns each into a list of output
 * packets with the one-to-many logic. It hands that list to the output manager, then acknowledges
 * the input and records wait and handling times in its own metrics. run owns the loop and the
 * shutdown path: it stops on an interrupt or a RuntimeException, calls the logic's cleanup and
 * logs one of four outcomes. The statistics getters read the same metrics object, and the volatile
 * running flag lets other threads poll the worker while run executes.
 */
package afrl.phoenix.framework.managers.input;

import afrl.phoenix.channel.InputChannel;
import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScatteringInputWorker<I extends Message, O extends Message> implements InputWorker {

	private final static Logger LOGGER = LoggerFactory.getLogger(ScatteringInputWorker.class);
	
	private final String name;
	private final InputChannel<InformationPacket<I>> channel;
	private final OneToManyPacketLogic<I,O> logic;
	private final OutputManager<O> output;
	private final StatsManager localWorkerStats;
	
	/**
	 * Written by the worker thread in run and read by other threads through isRunning, hence
	 * volatile.
	 */
	private volatile boolean running = false;
	/**
	 * Only touched on the worker thread; together with a zero handled count it makes the
	 * first-message timestamp get set once.
	 */
	private boolean firstRun = true;

	public ScatteringInputWorker(final String inputManagerId, final InputChannel<InformationPacket<I>> channel, final OneToManyPacketLogic<I, O> logic, final OutputManager<O> output) {
		Objects.requireNonNull(inputManagerId, "InputManager Id not allowed to be NULL!");
		if(inputManagerId.isEmpty()) {
			throw new IllegalArgumentException("InputManager Id not allowed to be Empty!");
		}
		// The nanoTime suffix gives workers built for the same input manager distinct names; the
		// name labels the metrics and, once run starts, the thread.
		this.name = inputManagerId + "_ScatteringInputWorker-"+String.valueOf(System.nanoTime());
		localWorkerStats = new EmbeddedServiceMetrics(name);
		
		Objects.requireNonNull(channel, "InputChannel Reference not allowed to be NULL!");
		this.channel = channel;
		
		Objects.requireNonNull(logic, "OneToManyPacketLogic not allowed to be NULL!");
		this.logic = logic;
		
		Objects.requireNonNull(output, "OutputManager Reference not allowed to be NULL!");
		this.output = output;
	}
	
	@Override
	public void run() {
		
		// Renames whatever pool thread executes this worker, so its log lines carry the worker
		// name.
		Thread.currentThread().setName(name);
		running = true;
		
		InformationPacket<I> packet = null;
		// Guide the completion process of the consuming logic
		String exceptionMessage = "";
		// Set only when take or routing lets an InterruptedException out of the loop, so finally
		// knows to restore the interrupt status.
		boolean interrupted = false;
		
		try {
			// The loop also ends when handlePacket restores an interrupt after a retried route,
			// since the flag is checked before the next take.
			while(!Thread.currentThread().isInterrupted()) {				
				final long takeStartTime = System.nanoTime();
				packet = channel.take();
				
				handlePacket(packet, takeStartTime);
			}
		}
		catch(InterruptedException e) {
			// getMessage may return null, which is why the finally block tests for null before
			// isEmpty.
			exceptionMessage = e.getMessage();
			interrupted = true;
		}
		catch(RuntimeException e) {
			exceptionMessage = e.toString();
			// packet is null only if the exception came before the first take returned; otherwise
			// it names the last packet taken.
			if(packet != null) {
				LOGGER.error("Processing Packet: "+packet.getInformation().getID()+" failed!", e);
			}
			else {
				LOGGER.error("Processing Packet failed!", e);
			}
		}
		finally {
			// Runs on every exit from the loop, whether by interrupt or by exception, and its
			// result picks the log message below.
			final boolean cleanup = logic.cleanup();
			
			// 4 possibilities: 1. Went smoothly 2. cleanup succeeded but an exception occurred 3. cleanup had errors but everything else was fine 4. cleanup had errors and there were other exceptions
			if(cleanup && (exceptionMessage == null || exceptionMessage.isEmpty())) {
				LOGGER.info("Worker completed and "+logic.getClass().getSimpleName()+" cleaned up successfully!");
			}
			else if(cleanup && !exceptionMessage.isEmpty()) {
				LOGGER.warn("Worker completed with Exception: "+exceptionMessage+" but "+logic.getClass().getSimpleName()+" cleaned up successfully!");
			}
			else if(!cleanup && (exceptionMessage == null || exceptionMessage.isEmpty())) {
				LOGGER.warn("Worker completed and"+logic.getClass().getSimpleName()+" cleaned up with errors!");
			}
			else {
				LOGGER.warn("Worker completed with Exception: "+exceptionMessage+" and "+logic.getClass().getSimpleName()+" cleaned up with errors!");
			}
			
			if(interrupted) {
				// Only do this as the last step in completing this runnable if we know that an interrupt was thrown. This
				// signifies the interrupt was not reset (cleared).
				Thread.currentThread().interrupt();
			}
			
			// Cleared last, so isRunning stays true until cleanup and logging are done.
			running = false;
		}
	}
	
	/**
	 * A null packet is skipped with no metrics or acknowledgement. Wait time is the span from just
	 * before take to the start of handling, e.g. take called at 1000 ns and returning at 4000 ns
	 * records 3000.
	 */
	private void handlePacket(final InformationPacket<I> packet, final long takeStartTime) throws InterruptedException {
		
		if(packet != null) {
			// Log for statistics 
			final long handleStartTime = System.nanoTime();
			localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_WAIT_TIME", (handleStartTime - takeStartTime));
							
			boolean interrupted = false;
			// Called outside the try, so a RuntimeException here reaches run and ends the loop
			// without routing or acknowledging.
			final List<InformationPacket<O>> processedPackets = logic.serviceAction(packet);
			try {
				output.route(processedPackets);
			} 
			catch (InterruptedException e) {
				// If the second route is also interrupted, that InterruptedException leaves
				// handlePacket and ends run before the packet is acknowledged.
				interrupted = true;
				// Attempt to route it again in-case it was a transient interrupt
				output.route(processedPackets);
			}
			
			// We successfully routed the packets (at least the best we could) - otherwise an exception would have occurred.
			if(processedPackets != null) {
				// Only acknowledge if successfully handled
				channel.acknowledge(packet.getInformation().getUUID());
			}
					
			// Log for statistics 
			final long count = localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
			// count is read before the increment, so it is 0 only for the first packet since the
			// counter was last reset; firstRun keeps a later reset from moving the first-message
			// timestamp.
			localWorkerStats.incrementCounter("METRIC_SERVICE_MESSAGES_HANDLED");
			if(firstRun && count == 0) {
				firstRun = false;
				localWorkerStats.setNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
			}
			
			// Log for statistics 
			localWorkerStats.addMetricValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME", (System.nanoTime() - handleStartTime));
			localWorkerStats.setNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");	
			
			if(interrupted) {
				// Restore the interrupt swallowed while routing, as the last step of handling this packet.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void resetStats() {
		localWorkerStats.reset();		
	}

	@Override
	public long getAverageMessageWaitTime() {
		// The average is in nanoseconds, since the recorded values are nanoTime differences, and
		// the long cast truncates any fraction.
		return (long)localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_WAIT_TIME");
	}

	@Override
	public long getAverageMessageHandlingTime() {
		return (long)localWorkerStats.getAverageValue("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
	}

	@Override
	public long getNumberOfMessagesHandled() {
		return localWorkerStats.getCounterValue("METRIC_SERVICE_MESSAGES_HANDLED");
	}

	@Override
	public long getNumberOfMessagesHandledAndReset() {
		return localWorkerStats.getAndResetCounter("METRIC_SERVICE_MESSAGES_HANDLED");
	}

	@Override
	public void resetAverageMessageWaitTime() {
		localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_WAIT_TIME");
	}

	@Override
	public void resetAverageMessageHandlingTime() {
		localWorkerStats.resetMetric("METRIC_SERVICE_MESSAGE_HANDLING_TIME");
	}

	@Override
	public long getFirstMessageHandledTime() {
		return localWorkerStats.getNanoTimestamp("METRIC_SERVICE_FIRST_MESSAGE_AT_TIME");
	}

	@Override
	public long getLastMessageHandledTime() {
		return localWorkerStats.getNanoTimestamp("METRIC_SERVICE_LAST_MESSAGE_AT_TIME");
	}	
}
