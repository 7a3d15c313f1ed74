/*
 * Helpers shared by the tests: a free loopback port, packets with a fixed TCP client address, and
 * a routine that runs packets through a real transform service. transform starts the service,
 * feeds the input channel and drains the output until it goes quiet. It then stops and shuts the
 * service down even when feeding or draining throws.
 */
package afrl.phoenix;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.transformation.ConfigurableTransformService;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared pieces of the tests: free loopback ports, packets, and a transform
 * service run over a few packets.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port. The socket closes on return, so
		// another process can take the port before a test binds it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public static InformationPacket<Message> packet(String topic, String mime, Message message) {
		// Every packet has the format "txt" and the same TCP client address. Only the topic, MIME
		// type and message vary.
		return new InformationPacket<Message>(new ClientAddress("TCP", "tcp://127.0.0.1:9"),
				new BasicInformation.Builder<Message>(topic, mime, "txt", message).build());
	}

	public static InformationPacket<Message> textPacket(String topic, String text) {
		return packet(topic, "text/plain", new StringMessage(text));
	}

	/**
	 * Runs the packets through a started ConfigurableTransformService and
	 * collects what comes out until nothing more arrives for half a second.
	 */
	@SafeVarargs
	public static List<InformationPacket<Message>> transform(TransformServiceLogic<Message, Message> logic,
			ServiceConfig config, InformationPacket<Message>... packets) throws Exception {
		MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 100);
		MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 100);
		ConfigurableTransformService<Message, Message> service = new ConfigurableTransformService.Builder<Message, Message>(
				"transform", input, logic, output, config).build();
		service.start();
		try {
			input.addAll(Arrays.asList(packets));
			List<InformationPacket<Message>> result = new ArrayList<>();
			InformationPacket<Message> packet;
			// Draining ends at the first 500 ms gap with nothing arriving, so a slow logic can
			// return fewer packets than it produces. An empty result is returned rather than
			// treated as an error.
			while ((packet = output.poll(500, TimeUnit.MILLISECONDS)) != null) {
				result.add(packet);
			}
			return result;
		} finally {
			service.stop();
			service.shutdown();
		}
	}
}
