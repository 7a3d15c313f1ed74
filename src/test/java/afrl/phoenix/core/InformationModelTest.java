/*
 * Checks that the information model types survive a trip through their JSON and binary forms and
 * compare equal afterwards. A shared packet builder gives text and binary packets the same
 * attributes, priority, expiry and consumer, so only the message type differs between them.
 * Further checks cover a non-default string charset, the expiration filter, memory footprint
 * estimates, subscription expiry given as an ISO date or as a duration, and a malformed date being
 * refused.
 */
package afrl.phoenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.channel.priority.ExpirationChannelFilter;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.util.TerminationTimeHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 1: the information model round-trips through JSON and MessagePack.
 */
public class InformationModelTest {

	/**
	 * Sets attributes of four value types (string, long, double, boolean), a priority, an expiry
	 * and a consumer, so each round trip below has to carry all of them to pass equality.
	 */
	private static InformationPacket<Message> packet(Message message, String mime) {
		return InformationPacket.builder(new ClientAddress("TCP", "tcp://127.0.0.1:4000"),
				new BasicInformation.Builder<Message>("weather", mime, "txt", message)
						.addAttribute("city", "Rome").addAttribute("count", 3L)
						.addAttribute("ratio", 0.5).addAttribute("hot", true).build())
				.setPriority(2).setExpireDate("2030-01-02T03:04:05.678Z")
				.addConsumer(new ClientAddress("HTTP", "http://127.0.0.1:8080/in")).build();
	}

	@Test
	public void packetsRoundTripThroughJsonAndMessagePack() {
		InformationPacket<Message> text = packet(new StringMessage("sunny"), MetadataConstants.Mime.TEXT);
		// The bytes include zero and negative values, so the binary round trip is checked on more
		// than printable data.
		InformationPacket<Message> binary = packet(new ByteArrayMessage(new byte[] { 0, 1, -2, 127 }),
				MetadataConstants.Mime.OCTET_STREAM);
		// Each packet is checked through both the JSON string and the byte array form returned by
		// getBytes.
		for (InformationPacket<Message> packet : Arrays.asList(text, binary)) {
			assertEquals(packet, InformationPacket.valueOf(packet.toJSONString()));
			assertEquals(packet, InformationPacket.valueOf(packet.getBytes()));
		}
		// Equality alone would not show the text is readable, so the decoded message text is
		// compared directly.
		assertEquals("sunny", InformationPacket.valueOf(text.toJSONString()).getInformation().getMessage().toString());

		// A non-ASCII character with an explicit ISO-8859-1 charset must come back equal from the
		// message's own JSON.
		StringMessage latin = new StringMessage("caf\u00e9", StandardCharsets.ISO_8859_1);
		assertEquals(latin, StringMessage.valueOf(latin.toJSONString()));
		// Built with the three-argument constructor and the value 7L; the expiration filter below
		// must still accept this packet.
		InformationPacket<Message> stamped = new InformationPacket<>(text.getSource(), text.getInformation(), 7L);
		assertTrue(new ExpirationChannelFilter<Message>().acceptElement(stamped));
		Information<Message> plain = new BasicInformation.Builder<Message>("weather", MetadataConstants.Mime.TEXT, "txt", latin).build();
		Information<Message> withBytes = new BasicInformation.Builder<Message>("weather", MetadataConstants.Mime.TEXT, "txt", latin)
				.addAttribute("b", new byte[1000]).build();
		// The estimate must grow by at least the 1000 bytes of the byte-array attribute, counted
		// on top of the otherwise identical information.
		assertTrue(withBytes.estimateMemoryFootprintInBytes() >= plain.estimateMemoryFootprintInBytes() + 1000);
	}

	@Test
	public void subscriptionsAcceptIsoDatesAndDurations() throws Exception {
		Subscription dated = BasicSubscription.builder(new Expression("TOPIC", "weather"),
				new ClientAddress("HTTP", "http://127.0.0.1:1"),
				Collections.singleton(new ClientAddress("TCP", "tcp://127.0.0.1:2")))
				.setExpireDate("2030-06-01T22:31:46.230Z").build();
		assertEquals(dated, BasicSubscription.valueOf(dated.toJSONString()));
		assertEquals(dated, BasicSubscription.valueOf(dated.getBytes()));
		// An expiry given as an ISO-8601 date is returned unchanged as text, milliseconds
		// included.
		assertEquals("2030-06-01T22:31:46.230Z", dated.getExpirationDateAsISO8601());

		// Taken before the build, so the duration-based expiry below must fall at or after this
		// base plus the duration.
		long before = System.currentTimeMillis();
		Subscription lasting = BasicSubscription.builder(new Expression("REGEX", ".*"),
				new ClientAddress("HTTP", "http://127.0.0.1:1"), new ClientAddress("UDP", "udp://127.0.0.1:3"))
				.setExpireDate("P1DT2H").build();
		assertEquals(lasting, BasicSubscription.valueOf(lasting.toJSONString()));
		// P1DT2H is 24 + 2 = 26 hours, or 26 × 3600 × 1000 = 93,600,000 ms added to the start
		// time.
		long expected = before + (26 * 3600 * 1000L);
		long expires = lasting.getExpirationDateAsMilliseconds();
		// The 60-second window allows for time passing between reading the clock and building the
		// subscription.
		assertTrue(expires >= expected && expires < expected + 60_000);
	}

	@Test
	public void otherTypesRoundTrip() throws Exception {
		ClientAddress address = new ClientAddress("UDP", "udp://127.0.0.1:9");
		assertEquals(address, ClientAddress.valueOf(address.toJSONString()));
		assertEquals(address, ClientAddress.valueOf(address.getBytes()));
		// The third constructor argument must not appear in the address's toString output.
		assertFalse(new ClientAddress("HTTP", "http://127.0.0.1:1", "s3cret").toString().contains("s3cret"));
		Expression expression = new Expression("XPATH", "/a/b", Collections.singletonMap("k", "v"));
		assertEquals(expression, Expression.valueOf(expression.toJSONString()));
		assertEquals(expression, Expression.valueOf(expression.getBytes()));
		BasicQuery query = BasicQuery.builder(new Expression("FILE", "UID=1"), address).build();
		assertEquals(query, BasicQuery.valueOf(query.toJSONString()));
		assertEquals(query, BasicQuery.valueOf(query.getBytes()));
		// Two input workers with a maximum of four; the config must round-trip through JSON.
		ServiceConfig config = new ServiceConfig.Builder().setNumberOfInputWorkers(3).setMaximumInputWorkers(4).build();
		assertEquals(config, ServiceConfig.valueOf(config.toJSONString()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMalformedDateIsRefused() {
		// "yesterday" is neither an ISO date nor a duration, so the helper must throw
		// IllegalArgumentException.
		TerminationTimeHelper.getMillisecondTime("yesterday");
	}
}
