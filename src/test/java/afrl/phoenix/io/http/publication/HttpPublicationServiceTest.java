/*
 * Checks that the HTTP publication service turns each accepted POST into one packet on its output
 * channel and refuses bad requests without emitting anything. Each test starts a service on a free
 * port that refuses the topic "secret" and accepts only the "txt" format, then stops and shuts it
 * down afterwards. Posts go to /message/{topic}/{format}, and the MIME type decides whether the
 * message is text or bytes.
 */
package afrl.phoenix.io.http.publication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.TestSupport;
import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.io.http.publication.MessagePublicationServlet.AccessControlType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 6: each accepted POST becomes one packet; refused ones none.
 */
public class HttpPublicationServiceTest {

	private final HttpClient client = HttpClient.newHttpClient();
	private final MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);
	/**
	 * Assigned in start before each test.
	 */
	private HttpPublicationService service;
	private String root;

	@Before
	public void start() throws Exception {
		// A free port for each test keeps runs apart; the path root is /phoenix.
		root = "http://127.0.0.1:" + TestSupport.freePort() + "/phoenix";
		service = new HttpPublicationService.Builder("pub", URI.create(root), output,
				HttpPublicationService.getDefaultConfig())
				.setTopicControlList(AccessControlType.BLACKLIST, Collections.singleton("secret"))
				.setFormatControlList(AccessControlType.WHITELIST, Collections.singleton("txt"))
				.build();
		service.start();
	}

	@After
	public void stop() throws Exception {
		service.stop();
		service.shutdown();
	}

	/**
	 * Appends the path to root/message; a null MIME type sends no Content-Type header at all.
	 */
	private int post(String path, String mime, byte[] body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + "/message" + path))
				.POST(HttpRequest.BodyPublishers.ofByteArray(body));
		if (mime != null) {
			request.header("Content-Type", mime);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	public void postsBecomePackets() throws Exception {
		assertEquals(200, post("/weather/txt", "text/plain", "sunny".getBytes()));
		// The format segment is txt, so this PNG body passes the format whitelist even though its
		// MIME type is not text.
		assertEquals(200, post("/image/txt", "image/png", new byte[] { 1, 2, 3 }));

		// The posts are sent one after the other, so packets come out in the same order.
		InformationPacket<Message> text = output.poll(5, TimeUnit.SECONDS);
		assertEquals("weather", text.getInformation().getTopic());
		assertEquals("txt", text.getInformation().getMessageFormat());
		assertEquals("text/plain", text.getInformation().getMIME());
		// A text/plain body becomes a StringMessage; the PNG body below becomes a
		// ByteArrayMessage.
		assertEquals("sunny", ((StringMessage) text.getInformation().getMessage()).getText());
		// The packet's source is the loopback client that sent the post.
		assertEquals("127.0.0.1", text.getSource().getAddress().toString());
		assertTrue(text.getExpirationDateAsMilliseconds() > System.currentTimeMillis());

		InformationPacket<Message> binary = output.poll(5, TimeUnit.SECONDS);
		assertEquals("image/png", binary.getInformation().getMIME());
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((ByteArrayMessage) binary.getInformation().getMessage()).getBytes());
		// Two accepted posts give a count of exactly two.
		assertEquals(2, service.getNumberOfMessagesRecieved());
	}

	@Test
	public void refusedPostsRouteNothing() throws Exception {
		// Blacklisted topic → 403; format outside the whitelist → 403; no Content-Type → 415;
		// missing format segment → 400; a 3,000,000-byte body → 413.
		assertEquals(403, post("/secret/txt", "text/plain", "x".getBytes()));
		assertEquals(403, post("/weather/xml", "text/plain", "x".getBytes()));
		assertEquals(415, post("/weather/txt", null, "x".getBytes()));
		assertEquals(400, post("/weather", "text/plain", "x".getBytes()));
		assertEquals(413, post("/weather/txt", "text/plain", new byte[3_000_000]));
		// The no-argument poll returns at once, so this checks that no packet was emitted for any
		// refused post.
		assertNull(output.poll());
		assertEquals(0, service.getNumberOfMessagesRecieved());
	}
}
