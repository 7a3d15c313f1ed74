/*
 * Tests the binned priority queue, often used behind a memory channel. It covers the order each
 * scheduling algorithm produces and replacement of a pending packet that matches a predicate. It
 * also covers keeping the newest packet under a concurrent producer and consumer, aging into a
 * nearly full higher bin, and blocking per bin. Each packet's priority picks its bin, and its
 * message text names it in the asserted orders.
 */
package afrl.phoenix.channel.priority;

import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 4: packets leave a binned queue in its scheduling algorithm's order.
 */
public class BinnedBlockingQueueTest {

	private static InformationPacket<Message> packet(String text, int priority) {
		// Text starting with "track" gets the topic "track" and anything else gets "news". The
		// replacement predicates below match on that topic.
		InformationPacket<Message> packet = textPacket(text.startsWith("track") ? "track" : "news", text);
		packet.setPriority(priority);
		return packet;
	}

	private static List<String> order(BinnedSchedulingAlgorithm.Factory<InformationPacket<Message>> algorithm,
			int bins, InformationPacket<Message>... packets) throws Exception {
		// Each call builds a fresh queue whose bins hold 10 packets each. All packets are put
		// before any is polled.
		MemoryChannel<InformationPacket<Message>> channel = new MemoryChannel<>("queue",
				new BinnedBlockingQueue<Message>(bins, 10, algorithm));
		for (InformationPacket<Message> packet : packets) {
			channel.put(packet);
		}
		List<String> order = new ArrayList<>();
		InformationPacket<Message> packet;
		while ((packet = channel.poll()) != null) {
			order.add(packet.getInformation().getMessage().toString());
		}
		return order;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachAlgorithmHasItsOrder() throws Exception {
		InformationPacket<Message>[] packets = new InformationPacket[] { packet("a0", 0), packet("b2", 2),
				packet("c1", 1), packet("d2", 2) };
		// Strict serves the higher bin first and keeps arrival order within a bin: b2 and d2 from
		// bin 2, then c1, then a0. With a large aging argument, the aging variant gives the same
		// order.
		assertEquals(Arrays.asList("b2", "d2", "c1", "a0"), order(new StrictSchedulingAlgorithm.Factory<>(), 3, packets));
		assertEquals(Arrays.asList("b2", "d2", "c1", "a0"),
				order(new StrictAgingSchedulingAlgorithm.Factory<>(3_600_000), 3, packets));
		// Weights {1, 0, 0} give the whole share to bin 0, so a0 leaves first and the rest follow
		// in strict order.
		assertEquals(Arrays.asList("a0", "b2", "d2", "c1"),
				order(new WeightedFairSchedulingAlgorithm.Factory<>(new double[] { 1, 0, 0 }), 3, packets));
		// With two bins, the high packets A, B, C interleave with the low x, y as A x B C y.
		assertEquals(Arrays.asList("A", "x", "B", "C", "y"), order(new AbacabaSchedulingAlgorithm.Factory<>(), 2,
				packet("A", 1), packet("B", 1), packet("C", 1), packet("x", 0), packet("y", 0)));
	}

	@Test
	public void aReplacedPacketLeavesInTheOldOnesPlace() throws Exception {
		BinnedBlockingQueue<Message> queue = new BinnedBlockingQueue<>(1, 10, new StrictSchedulingAlgorithm.Factory<>(),
				Collections.<ReplacementPredicate<InformationPacket<Message>>>singletonList(
						p -> "track".equals(p.getInformation().getTopic())));
		// With one bin, track2 takes track1's slot, so it leaves before news even though it
		// arrived after news.
		queue.put(packet("track1", 0));
		queue.put(packet("news", 0));
		queue.addAll(Arrays.asList(packet("track2", 0), packet("weather", 0)));
		assertEquals("track2", queue.poll().getInformation().getMessage().toString());
		assertEquals("news", queue.poll().getInformation().getMessage().toString());
		assertEquals("weather", queue.poll().getInformation().getMessage().toString());
		assertNull(queue.poll());

		// Once the queue is empty there is nothing to replace, so a new track packet is queued
		// normally.
		queue.addAll(Arrays.asList(packet("track3", 0)));
		assertEquals("track3", queue.poll().getInformation().getMessage().toString());

		// a replaceable packet refused by a full bin leaves no replacement pending
		BinnedBlockingQueue<Message> full = new BinnedBlockingQueue<>(1, 1, new StrictSchedulingAlgorithm.Factory<>(),
				Collections.<ReplacementPredicate<InformationPacket<Message>>>singletonList(
						p -> "track".equals(p.getInformation().getTopic())));
		// Bin capacity is 1, so news fills the bin and both the plain and the timed offers of
		// track packets are refused.
		full.put(packet("news", 0));
		assertFalse(full.offer(packet("track4", 0)));
		assertFalse(full.offer(packet("track5", 0), 1, TimeUnit.MILLISECONDS));
		assertEquals("news", full.poll().getInformation().getMessage().toString());
		// After news leaves, track6 is accepted and comes out unchanged, which shows that the
		// refused track4 and track5 left nothing to replace it.
		assertTrue(full.offer(packet("track6", 0)));
		assertEquals("track6", full.poll().getInformation().getMessage().toString());
	}

	@Test(timeout = 10_000)
	public void theNewestPacketLeavesWhileAProducerAndAConsumerRunAtOnce() throws Exception {
		BinnedBlockingQueue<Message> queue = new BinnedBlockingQueue<>(1, 10, new StrictSchedulingAlgorithm.Factory<>(),
				Collections.<ReplacementPredicate<InformationPacket<Message>>>singletonList(p -> true));
		Thread producer = new Thread(() -> {
			try {
				for (int i = 0; i < 100_000; i++) {
					queue.put(packet("track" + i, 0));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		producer.start();
		String last = null;
		// The loop runs until the producer ends and the queue is empty. The last packet taken must
		// be the final one put, so replacement never loses the newest packet to a race.
		while (producer.isAlive() || !queue.isEmpty()) {
			InformationPacket<Message> packet = queue.poll(10, TimeUnit.MILLISECONDS);
			if (packet != null) {
				last = packet.getInformation().getMessage().toString();
			}
		}
		assertEquals("track99999", last);
	}

	@Test(timeout = 10_000)
	public void agingIntoANearlyFullTopBinMovesOnlyWhatFits() throws Exception {
		// Two bins of capacity 3 with an aging argument of 20. A and B sit in bin 1, and X1 and X2
		// in bin 0.
		BinnedBlockingQueue<Message> queue = new BinnedBlockingQueue<Message>(2, 3,
				new StrictAgingSchedulingAlgorithm.Factory<>(20));
		queue.addAll(Arrays.asList(packet("A", 1), packet("B", 1), packet("X1", 0), packet("X2", 0)));
		// Waits until aging has filled bin 1 to its capacity of 3. With A and B already there,
		// only one more packet fits.
		while (queue.size(1) < 3) {
			Thread.sleep(10);
		}
		List<String> taken = new ArrayList<>();
		InformationPacket<Message> packet;
		while ((packet = queue.poll()) != null) {
			taken.add(packet.getInformation().getMessage().toString());
		}
		// The order and the empty bins afterwards show that the partial move lost and duplicated
		// nothing.
		assertEquals(Arrays.asList("A", "B", "X1", "X2"), taken);
		assertEquals(0, queue.size(0) + queue.size(1));
	}

	@Test(timeout = 10_000)
	public void aFullBinBlocksOnlyItsProducer() throws Exception {
		MemoryChannel<InformationPacket<Message>> channel = new MemoryChannel<>("queue",
				new BinnedBlockingQueue<Message>(2, 1, new StrictSchedulingAlgorithm.Factory<>()));
		// Bin 1 holds one packet, so "first" fills it and the producer's put of "second" blocks.
		channel.put(packet("first", 1));
		Thread producer = new Thread(() -> {
			try {
				channel.put(packet("second", 1));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		producer.start();
		producer.join(300);
		// The producer is still blocked after 300 ms.
		assertTrue(producer.isAlive());
		// Bin 0 has its own room, so a low-priority offer succeeds while a timed offer to the full
		// bin 1 times out.
		assertTrue(channel.offer(packet("low", 0)));
		assertFalse(channel.offer(packet("third", 1), 10, TimeUnit.MILLISECONDS));

		// Taking "first" frees bin 1 and lets the blocked producer finish. "second" then leaves
		// before "low" because bin 1 is served first.
		assertEquals("first", channel.poll(1, TimeUnit.SECONDS).getInformation().getMessage().toString());
		producer.join();
		assertEquals("second", channel.take().getInformation().getMessage().toString());
		assertEquals("low", channel.take().getInformation().getMessage().toString());
	}
}
