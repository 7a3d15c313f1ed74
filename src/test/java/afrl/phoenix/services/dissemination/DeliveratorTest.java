/*
 * Checks dissemination logics that send each packet to the consumers listed on it, chosen by
 * consumer address type. The types covered are raw TCP, UDP message, UDP whole packet, HTTP, and
 * HTTP with attribute tokens in the URL. Local TCP, UDP and HTTP listeners are opened on free
 * loopback ports and listed as consumers on a packet. The logic then runs in a
 * ConfigurableDeliverator through deliver, and each listener's input is checked.
 */
package afrl.phoenix.services.dissemination;

import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.io.http.dissemination.HttpMessageAttributeDisseminationLogic;
import afrl.phoenix.io.http.dissemination.HttpMessageDisseminationLogic;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.dissemination.DisseminationServiceLogic.UpdateConsumerList;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Job 9: each consumer receives the message, or the packet, at its address.
 */
public class DeliveratorTest {

	/**
	 * Each HTTP request the server handles is queued as its path, a space, then its body, so
	 * assertions can wait on it with a timeout.
	 */
	private final BlockingQueue<String> httpRequests = new LinkedBlockingQueue<>();
	private HttpServer http;

	private int startHttpServer() throws Exception {
		// Port 0 lets the system choose a free port; the second 0 asks for the default backlog.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			httpRequests.add(exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		return http.getAddress().getPort();
	}

	@After
	public void stopHttpServer() {
		// Tests that never start the server leave http null, so only a started server is stopped.
		if (http != null) {
			http.stop(0);
		}
	}

	private static void deliver(DisseminationServiceLogic<Message, Message> logic, InformationPacket<Message> packet)
			throws Exception {
		MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 10);
		MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);
		ConfigurableDeliverator<Message> service = new ConfigurableDeliverator.Builder<Message>("deliver", input, logic,
				output, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			input.put(packet);
			// The returned packet is ignored; the poll only waits, up to ten seconds, until the
			// service has passed the packet on, before it is stopped.
			output.poll(10, TimeUnit.SECONDS);
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	private static String receive(DatagramSocket socket) throws Exception {
		// A 65536-byte buffer holds any UDP datagram; the string is built from just the received
		// length.
		DatagramPacket datagram = new DatagramPacket(new byte[65536], 65536);
		socket.receive(datagram);
		return new String(datagram.getData(), 0, datagram.getLength(), StandardCharsets.UTF_8);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachConsumerReceivesItsMessage() throws Exception {
		int httpPort = startHttpServer();
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket udpPacket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Ten-second timeouts make accept and receive throw instead of waiting forever if
			// nothing is sent.
			tcp.setSoTimeout(10_000);
			udp.setSoTimeout(10_000);
			udpPacket.setSoTimeout(10_000);
			InformationPacket<Message> packet = textPacket("weather", "sunny");
			packet.addConsumers(Arrays.asList(
					new ClientAddress("TCP-SQUIRT", "tcp://127.0.0.1:" + tcp.getLocalPort()),
					new ClientAddress("UDP", "udp://127.0.0.1:" + udp.getLocalPort()),
					new ClientAddress("UDP-PIP", "udp://127.0.0.1:" + udpPacket.getLocalPort()),
					new ClientAddress("HTTP", "http://127.0.0.1:" + httpPort + "/in")));
			// A copy parsed back from JSON before delivery, used to compare with what the UDP-PIP
			// consumer receives.
			InformationPacket<Message> sent = InformationPacket.valueOf(packet.toJSONString());

			deliver(new CompositeDisseminationLogic<>(
					new TcpMessageSquirtDisseminationLogic<>(UpdateConsumerList.NEVER),
					new UdpMessageDisseminationLogic<>(10, UpdateConsumerList.NEVER),
					new UdpPacketDisseminationLogic<>(10, UpdateConsumerList.NEVER),
					new HttpMessageDisseminationLogic<>()), packet);

			try (Socket connection = tcp.accept()) {
				// The squirt consumer gets only the message text, and readAllBytes returns once
				// the sender closes the connection.
				assertEquals("sunny", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			assertEquals("sunny", receive(udp));
			DatagramPacket datagram = new DatagramPacket(new byte[65536], 65536);
			udpPacket.receive(datagram);
			// The UDP-PIP consumer gets the whole packet as bytes; it is parsed and compared on
			// its information, not on its consumer list.
			InformationPacket<Message> received = InformationPacket.valueOf(
					Arrays.copyOf(datagram.getData(), datagram.getLength()));
			assertEquals(sent.getInformation(), received.getInformation());
			// The HTTP consumer got the message text as the body of a request to /in.
			assertEquals("/in sunny", httpRequests.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void aSquirtThatCannotReachOneConsumerSendsTheNextPacketWhole() throws Exception {
		// The logic is called directly, without a service, so both sends happen in order on this
		// thread.
		TcpMessageSquirtDisseminationLogic<Message> logic = new TcpMessageSquirtDisseminationLogic<>(UpdateConsumerList.NEVER);
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			tcp.setSoTimeout(10_000);
			InformationPacket<Message> first = textPacket("weather", "first");
			// This address has no port, so the first packet cannot reach its consumer; the test
			// expects the second to arrive whole, "second" with nothing left over from "first".
			first.addConsumer(new ClientAddress("TCP-SQUIRT", "tcp://127.0.0.1"));
			logic.serviceAction(first);
			InformationPacket<Message> second = textPacket("weather", "second");
			second.addConsumer(new ClientAddress("TCP-SQUIRT", "tcp://127.0.0.1:" + tcp.getLocalPort()));
			logic.serviceAction(second);
			try (Socket connection = tcp.accept()) {
				assertEquals("second", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void attributeTokensAreFilledIntoTheUrl() throws Exception {
		int httpPort = startHttpServer();
		InformationPacket<Message> packet = textPacket("weather", "rain");
		packet.addConsumer(new ClientAddress(HttpMessageAttributeDisseminationLogic.CONSUMER_TYPE,
				"http://127.0.0.1:" + httpPort + "/TOPIC/$TOPIC"));
		deliver(new HttpMessageAttributeDisseminationLogic<>(), packet);
		assertEquals("/TOPIC/weather rain", httpRequests.poll(10, TimeUnit.SECONDS));
	}
}
