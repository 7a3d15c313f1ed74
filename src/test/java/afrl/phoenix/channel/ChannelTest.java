/*
 * Tests the channels: bounded and discarding memory channels, terminus sinks fed by a running
 * service, and TCP output and input channels paired over loopback in each packet format. The TCP
 * tests check that a burst of packets arrives complete and in order. They also check that a
 * receiver keeps serving after a malformed frame and a closed sender.
 */
package afrl.phoenix.channel;

import static afrl.phoenix.TestSupport.freePort;
import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.channel.InformationPacketTcpOutputChannel.PacketFormat;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.transformation.ConfigurableTransformService;
import afrl.phoenix.services.transformation.NoOpTransformLogic;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Jobs 2 and 3: packets pass through memory and TCP channels.
 */
public class ChannelTest {

	@Test
	public void memoryChannelsKeepOrderAndTheDiscardingOneDropsTheOldest() throws Exception {
		MemoryChannel<String> memory = new MemoryChannel<>("memory", 3);
		memory.addAll(Arrays.asList("a", "b"));
		memory.put("c");
		// With capacity 3 already used, offer refuses instead of blocking.
		assertFalse(memory.offer("d"));
		// take, poll and the timed poll each return the head, so the list shows FIFO order a, b,
		// c.
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(memory.take(), memory.poll(), memory.poll(1, TimeUnit.SECONDS)));
		assertNull(memory.poll());

		DiscardingMemoryChannel<String> discarding = new DiscardingMemoryChannel<>("discarding", 2);
		// With capacity 2, adding a, b, c drops a, and putting d then drops b, leaving c and d.
		discarding.addAll(Arrays.asList("a", "b", "c"));
		discarding.put("d");
		assertEquals(Arrays.asList("c", "d"), Arrays.asList(discarding.take(), discarding.poll()));
		assertTrue(discarding.isEmpty());
	}

	@Test
	public void terminiCountWhatAServiceSends() throws Exception {
		MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 10);
		AwaitingTerminus<InformationPacket<Message>> end = new AwaitingTerminus<>();
		ConfigurableTransformService<Message, Message> service = new ConfigurableTransformService.Builder<Message, Message>(
				"noop", input, new NoOpTransformLogic<>("noop"), end, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			input.addAll(Arrays.asList(textPacket("t", "1"), textPacket("t", "2"), textPacket("t", "3")));
			end.waitForMessageCount(3, TimeUnit.SECONDS, 5);
			// These assertions check that all three packets reached the terminus and that the last
			// one was the third sent.
			assertEquals(3, end.getMessageCount());
			assertEquals("3", end.getLastMessage().getInformation().getMessage().toString());
		} finally {
			service.stop();
			service.shutdown();
		}
		Terminus<String> terminus = new Terminus<>();
		// A plain Terminus accepts an offer with no consumer behind it.
		assertTrue(terminus.offer("gone"));
	}

	@Test
	public void tcpChannelsCarryPacketsInBothFormats() throws Exception {
		// Each format gets its own port and channel pair, and both are shut down before the next
		// format runs.
		for (PacketFormat format : PacketFormat.values()) {
			int port = freePort();
			InformationPacketTcpInputChannel input = new InformationPacketTcpInputChannel("in", port, format);
			input.initialize();
			InformationPacketTcpOutputChannel<Message> output = new InformationPacketTcpOutputChannel<>("out",
					new ClientAddress("TCP", "tcp://127.0.0.1:" + port), format);
			output.initialize();
			try {
				// more than the channel's buffer and message queues hold, sent before any is taken
				List<InformationPacket<Message>> sent = new ArrayList<>();
				for (int i = 0; i < 250; i++) {
					sent.add(textPacket("t" + i, "message " + i));
				}
				// One put and one addAll, so both sending paths are exercised.
				output.put(sent.get(0));
				output.addAll(sent.subList(1, sent.size()));
				List<InformationPacket<Message>> received = new ArrayList<>();
				InformationPacket<Message> packet;
				// The loop stops at 250 packets or at the first 5 second wait with nothing
				// received, so a lost packet fails the size assertion instead of hanging.
				while (received.size() < sent.size() && (packet = input.poll(5, TimeUnit.SECONDS)) != null) {
					received.add(packet);
				}
				assertEquals(format.name(), sent.size(), received.size());
				// List equality checks both the content and the order against what was sent.
				assertEquals(format.name(), sent, received);
			} finally {
				output.shutdown();
				input.shutdown();
			}
		}
	}

	@Test
	public void aTcpInputChannelOutlivesABadPacketAndItsSender() throws Exception {
		int port = freePort();
		InformationPacketTcpInputChannel input = new InformationPacketTcpInputChannel("in", port, PacketFormat.BINARY);
		input.initialize();
		InformationPacketTcpOutputChannel<Message> output = new InformationPacketTcpOutputChannel<>("out",
				new ClientAddress("TCP", "tcp://127.0.0.1:" + port), PacketFormat.BINARY);
		try {
			// A raw socket writes frames by hand: the header prefix, then the body length
			// zero-padded to the header width, then the body. The first body is the bytes of
			// "bad", which is not a valid packet.
			try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), port)) {
				OutputStream out = sender.getOutputStream();
				byte[] good = textPacket("t", "after the bad one").getBytes();
				for (byte[] data : Arrays.asList("bad".getBytes(StandardCharsets.UTF_8), good)) {
					out.write(String.format("%s%0" + InformationPacketTcpOutputChannel.PACKET_HEADER_DATA_LENGTH + "d",
							InformationPacketTcpOutputChannel.PACKET_HEADER_PREFIX, data.length).getBytes(StandardCharsets.UTF_8));
					out.write(data);
				}
				out.flush();
				// The packet after the bad frame still arrives over the same connection.
				assertEquals("after the bad one", input.poll(5, TimeUnit.SECONDS).getInformation().getMessage().toString());
			}
			// The output channel connects only after the raw sender has closed, so this checks
			// that the input accepts a new connection afterwards.
			output.initialize();
			output.put(textPacket("t", "from the next sender"));
			InformationPacket<Message> next = input.poll(5, TimeUnit.SECONDS);
			// The null check makes a missing packet fail the assertion rather than throw.
			assertEquals("from the next sender", next == null ? null : next.getInformation().getMessage().toString());
		} finally {
			output.shutdown();
			input.shutdown();
		}
	}
}
