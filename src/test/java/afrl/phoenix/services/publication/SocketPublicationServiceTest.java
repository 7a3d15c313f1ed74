/*
 * Checks SocketPublicationService, which listens on a TCP or UDP address and makes packets from
 * what it receives through a publication logic. start builds and starts a service that writes to
 * the shared output channel, and stop ends it. Each test sends from a local socket to a free port
 * and polls output: text over TCP, raw bytes over UDP, and whole serialized packets over UDP that
 * pass through transforms.
 */
package afrl.phoenix.services.publication;

import static afrl.phoenix.TestSupport.freePort;
import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.transformation.CompositeTransformLogic;
import afrl.phoenix.services.transformation.NoOpTransformLogic;
import afrl.phoenix.services.transformation.SHA256MessageHashingTransform;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 5: one packet per message received on a socket.
 */
public class SocketPublicationServiceTest {

	/**
	 * One output channel per test instance; at most three packets wait in it at once, within its
	 * capacity of 10.
	 */
	private final MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);

	/**
	 * The URI's scheme and port give the protocol and port the service listens on.
	 */
	private SocketPublicationService<Message> start(String address, SocketPublicationLogic<Message> logic)
			throws Exception {
		SocketPublicationService<Message> service = new SocketPublicationService.Builder<Message>("socket",
				URI.create(address), logic, output, new ServiceConfig.Builder().build()).build();
		service.start();
		return service;
	}

	private static void stop(SocketPublicationService<Message> service) throws Exception {
		service.stop();
		service.shutdown();
	}

	private static void sendUdp(int port, byte[] data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// The sending socket binds to any free local port; only the data matters to the
			// service.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	@Test
	public void tcpTextMessagesBecomePackets() throws Exception {
		int port = freePort();
		SocketPublicationService<Message> service = start("tcp://127.0.0.1:" + port,
				new TextMessagePublicationLogic<>("chat", "text/plain", StandardCharsets.UTF_8, "txt"));
		try {
			// One connection per text: the test expects each closed connection to end one message,
			// so "hello" and "world" become two packets, not one.
			for (String text : new String[] { "hello", "world" }) {
				try (Socket socket = new Socket("127.0.0.1", port); OutputStream out = socket.getOutputStream()) {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
				InformationPacket<Message> packet = output.poll(5, TimeUnit.SECONDS);
				assertEquals("chat", packet.getInformation().getTopic());
				assertEquals(text, packet.getInformation().getMessage().toString());
			}
			// A short wait that must find nothing shows that the two connections produced exactly
			// two packets.
			assertNull(output.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			stop(service);
		}
	}

	@Test
	public void udpBinaryMessagesBecomePackets() throws Exception {
		int port = freePort();
		SocketPublicationService<Message> service = start("udp://127.0.0.1:" + port,
				new BinaryMessagePublicationLogic<>("blob", "application/octet-stream", "bin"));
		try {
			// A zero byte and -1 check that bytes pass through unchanged rather than being decoded
			// as text.
			sendUdp(port, new byte[] { 7, 0, -1 });
			InformationPacket<Message> packet = output.poll(5, TimeUnit.SECONDS);
			assertEquals("blob", packet.getInformation().getTopic());
			assertArrayEquals(new byte[] { 7, 0, -1 }, ((ByteArrayMessage) packet.getInformation().getMessage()).getBytes());
		} finally {
			stop(service);
		}
	}

	@Test
	public void udpPacketsPassThroughTransforms() throws Exception {
		int port = freePort();
		// Whole packets received over UDP run through a SHA-256 hashing transform and then a no-op
		// before reaching output.
		SocketPublicationService<Message> service = start("udp://127.0.0.1:" + port,
				new InformationPacketPublicationLogic(new CompositeTransformLogic<Message>(
						new SHA256MessageHashingTransform<>(), new NoOpTransformLogic<>("noop"))));
		try {
			Set<String> sent = new HashSet<>();
			for (int i = 0; i < 3; i++) {
				InformationPacket<Message> packet = textPacket("t", "packet " + i);
				sent.add(packet.getInformation().getID());
				sendUdp(port, packet.getBytes());
				// A short pause between datagrams; order is not relied on, since the IDs are
				// compared as sets.
				Thread.sleep(50);
			}
			Set<String> received = new HashSet<>();
			for (int i = 0; i < 3; i++) {
				InformationPacket<Message> packet = output.poll(5, TimeUnit.SECONDS);
				// Every packet must carry the hash attribute the transform adds.
				assertTrue(packet.getInformation().listAttributeNames().contains(SHA256MessageHashingTransform.MESSAGE_HASH));
				received.add(packet.getInformation().getID());
			}
			assertEquals(sent, received);
		} finally {
			stop(service);
		}
	}
}
