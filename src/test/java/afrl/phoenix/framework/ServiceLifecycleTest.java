/*
 * Checks worker-backed services across stop and start cycles. A shared config starts two input
 * workers and allows at most three; the tests add and remove workers against those limits, churn
 * workers while stopping, and confirm that a stopped service moves nothing. Messages flow through
 * in-memory input and output channels, and statistics are polled because counters may update after
 * the output arrives. Each test stops and shuts down its service in a finally block.
 */
package afrl.phoenix.framework;

import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.TestSupport;
import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.publication.SocketPublicationService;
import afrl.phoenix.services.publication.TextMessagePublicationLogic;
import afrl.phoenix.services.transformation.ConfigurableTransformService;
import afrl.phoenix.services.transformation.NoOpTransformLogic;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 19: services stopped and started again work with their configured
 * workers; workers are added and removed within the maximum; statistics move.
 */
public class ServiceLifecycleTest {

	/**
	 * Two workers at start with a ceiling of three, so exactly one addWorker call can succeed.
	 */
	private static final ServiceConfig CONFIG = new ServiceConfig.Builder().setNumberOfInputWorkers(2)
			.setMaximumInputWorkers(3).build();

	/**
	 * Channels with a capacity of 10, recreated for each test instance.
	 */
	private final MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 10);
	private final MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);

	/**
	 * Starting, stopping and starting again checks that stop clears availability and that a second
	 * start restores it.
	 */
	private static void restart(Service service) throws Exception {
		service.start();
		service.stop();
		assertFalse(service.isAvailable());
		service.start();
		assertTrue(service.isAvailable());
	}

	@Test
	public void aRestartedTransformServiceWorksWithItsWorkers() throws Exception {
		ConfigurableTransformService<Message, Message> service = new ConfigurableTransformService.Builder<Message, Message>(
				"noop", input, new NoOpTransformLogic<>("noop"), output, CONFIG).build();
		restart(service);
		try {
			// After the restart, the service is back to the configured two workers, not two plus
			// leftovers.
			assertEquals(2, service.getNumberOfWorkers());
			input.put(textPacket("t", "again"));
			assertEquals("again", output.poll(5, TimeUnit.SECONDS).getInformation().getMessage().toString());
			// The output may be seen before the handled counter updates, so this waits up to 50 ×
			// 100 ms for it.
			for (int i = 0; i < 50 && service.getNumberOfMessagesHandled() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, service.getNumberOfMessagesHandled());
			service.resetStats();
			assertEquals(0, service.getNumberOfMessagesHandled());

			// 2 → 3 succeeds; the second call would exceed the maximum of three and returns false.
			assertTrue(service.addWorker());
			assertFalse(service.addWorker());
			assertEquals(3, service.getNumberOfWorkers());
			// 3 → 2 → 1 succeed; the third removal is refused, leaving one worker, which must
			// still pass a message.
			assertTrue(service.removeWorker());
			assertTrue(service.removeWorker());
			assertFalse(service.removeWorker());
			assertEquals(1, service.getNumberOfWorkers());
			input.put(textPacket("t", "one worker"));
			assertNotNull(output.poll(5, TimeUnit.SECONDS));
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void aRemovedWorkerNeverRuns() throws Exception {
		ConfigurableTransformService<Message, Message> service = new ConfigurableTransformService.Builder<Message, Message>(
				"noop", input, new NoOpTransformLogic<>("noop"), output, CONFIG).build();
		// Eight rounds of start, twenty add/remove pairs and stop, so worker changes overlap with
		// shutdown.
		for (int round = 0; round < 8; round++) {
			service.start();
			for (int i = 0; i < 20; i++) {
				service.addWorker();
				service.removeWorker();
			}
			service.stop();
		}
		try {
			// After the final stop, no worker may take the packet: nothing appears in output
			// within 500 ms and the input still holds it.
			input.put(textPacket("t", "after stop"));
			assertNull(output.poll(500, TimeUnit.MILLISECONDS));
			assertEquals(1, input.size());
		} finally {
			service.shutdown();
		}
	}

	@Test
	public void aRestartedSocketPublicationServiceWorksWithItsWorkers() throws Exception {
		int port = TestSupport.freePort();
		SocketPublicationService<Message> service = new SocketPublicationService.Builder<Message>("tcp",
				URI.create("tcp://127.0.0.1:" + port), new TextMessagePublicationLogic<>("t", "text/plain",
						StandardCharsets.UTF_8, "txt"), output, CONFIG).build();
		restart(service);
		try {
			assertEquals(2, service.getNumberOfWorkers());
			// The socket is closed when the try block ends, right after the text is written.
			try (Socket socket = new Socket("127.0.0.1", port); OutputStream out = socket.getOutputStream()) {
				out.write("after restart".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals("after restart", output.poll(5, TimeUnit.SECONDS).getInformation().getMessage().toString());
			service.stop();
			// Workers may take time to finish after stop, so this waits up to 5 s for the count to
			// reach zero.
			for (int i = 0; i < 50 && service.getNumberOfWorkers() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, service.getNumberOfWorkers());
			// Once stopped with no workers, both average timings read zero.
			assertEquals(0, service.getAverageMessageWaitTime());
			assertEquals(0, service.getAverageMessageHandlingTime());
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void batchesPassAndTheFiguresMove() throws Exception {
		// With batching on, a 1,000,000-byte size trigger and a 1000 ms time trigger, the three
		// small packets are far below the size limit.
		ConfigurableTransformService<Message, Message> service = new ConfigurableTransformService.Builder<Message, Message>(
				"batch", input, new NoOpTransformLogic<>("noop"), output, new ServiceConfig.Builder().enableBatching(true)
						.setBatchSizeTriggerInBytes(1_000_000).setBatchTimeTriggerInMillis(1000).build()).build();
		service.start();
		try {
			input.addAll(Arrays.asList(textPacket("t", "1"), textPacket("t", "2"), textPacket("t", "3")));
			for (String text : new String[] { "1", "2", "3" }) {
				// The packets must come out in the order they were added.
				assertEquals(text, output.poll(5, TimeUnit.SECONDS).getInformation().getMessage().toString());
			}
			for (int i = 0; i < 50 && service.getNumberOfMessagesHandled() < 3; i++) {
				Thread.sleep(100);
			}
			assertEquals(3, service.getNumberOfMessagesHandled());
			// The policy report must name the transform logic class in use.
			assertTrue(service.getServicePolicyReport().contains("NoOpTransformLogic"));
		} finally {
			service.stop();
			service.shutdown();
		}
	}
}
