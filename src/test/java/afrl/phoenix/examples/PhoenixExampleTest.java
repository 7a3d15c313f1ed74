/*
 * Runs the README example as a separate JVM and checks, end to end, that a message posted over
 * HTTP reaches a TCP consumer subscribed to its topic. The test first waits for the example's
 * publication port to accept connections. It then registers a subscription over HTTP whose
 * consumer is a server socket opened by the test, posts one text message, and reads what is
 * delivered to that socket. The child process is destroyed and awaited in every case.
 */
package afrl.phoenix.examples;

import static org.junit.Assert.assertEquals;

import afrl.phoenix.TestSupport;
import afrl.phoenix.core.BasicSubscription;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Expression;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 20: README's example, started as a user starts it; a message POSTed
 * arrives at a subscribed TCP consumer.
 */
public class PhoenixExampleTest {

	private final HttpClient client = HttpClient.newHttpClient();

	private int post(String uri, String mime, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", mime)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding())
				.statusCode();
	}

	@Test(timeout = 120_000)
	public void aPostedMessageArrivesAtTheSubscribedConsumer() throws Exception {
		int subscriptionPort = TestSupport.freePort();
		int publicationPort = TestSupport.freePort();
		// Runs the example source file with the current JVM and classpath, passing both ports as
		// arguments; combined output goes to target/example.log.
		Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "examples/PhoenixExample.java",
				String.valueOf(subscriptionPort), String.valueOf(publicationPort))
				.redirectErrorStream(true).redirectOutput(new File("target/example.log")).start();
		// Port 0 picks any free port; the socket listens only on loopback with a backlog of one.
		try (ServerSocket consumer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Polls every 200 ms until the publication port accepts a connection, showing the
			// example has started; the test timeout bounds this loop.
			while (true) {
				try (Socket probe = new Socket("127.0.0.1", publicationPort)) {
					break;
				} catch (ConnectException notYet) {
					Thread.sleep(200);
				}
			}
			// Expression TOPIC ANY with the topic set to weather, delivered to the test's socket
			// through the TCP-SQUIRT address.
			String subscription = BasicSubscription.builder(new Expression("TOPIC", "ANY"),
					new ClientAddress("HTTP", "http://127.0.0.1"),
					new ClientAddress("TCP-SQUIRT", "tcp://127.0.0.1:" + consumer.getLocalPort()))
					.setTopics(Collections.singleton("weather")).build().toJSONString();
			assertEquals(201, post("http://127.0.0.1:" + subscriptionPort + "/phoenix/subscription", "application/json",
					subscription));
			assertEquals(200, post("http://127.0.0.1:" + publicationPort + "/phoenix/message/weather/txt", "text/plain",
					"sunny and warm"));
			// Without a timeout, accept would block until the test timeout if nothing is
			// delivered.
			consumer.setSoTimeout(10_000);
			try (Socket delivery = consumer.accept()) {
				// readAllBytes returns once the sender closes the connection, so the whole message
				// text is compared.
				assertEquals("sunny and warm", new String(delivery.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// Waiting after destroy ensures the example's ports are released before the next test
			// runs.
			example.destroy();
			example.waitFor();
		}
	}
}
