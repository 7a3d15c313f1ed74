/*
 * Checks that broker logics add to each packet the consumers of the registered subscriptions it
 * matches. Subscriptions go into one SimpleSubscriptionManager per test. The broker helper runs a
 * ConfigurableBrokerService between two memory channels and returns the consumer set of the first
 * packet it emits. Topic, regex and XPath matching and pausing are exercised. So is the
 * replacement of input workers that end on a subscription whose regex cannot compile, for a single
 * broker and for two brokers sharing one executor.
 */
package afrl.phoenix.services.brokering;

import static org.junit.Assert.assertEquals;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.core.BasicSubscription;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Expression;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.managers.input.SharedInputWorkerExecutorService;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.subscription.SimpleSubscriptionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 8: packets carry the consumers of the subscriptions they match.
 */
public class BrokerServiceTest {

	/**
	 * JUnit makes a new instance for each test method, so these fields, and the subscriptions in
	 * the manager, start fresh in every test.
	 */
	private final SimpleSubscriptionManager manager = new SimpleSubscriptionManager("subs");
	private final MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 10);
	private final MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);

	private ClientAddress subscribe(String type, String expression, String... topics) {
		// Each consumer gets a distinct port, 1000 plus the count of subscriptions registered
		// before this one: the first is 1000 and the second 1001, so the returned addresses can be
		// told apart in set comparisons.
		ClientAddress consumer = new ClientAddress("TCP", "tcp://127.0.0.1:" + (manager.getNumberOfSubscriptions() + 1000));
		// The expression type picks which broker logic can match it; the topics given here, if
		// any, limit the subscription to those topics.
		manager.registerSubscription(BasicSubscription.builder(new Expression(type, expression),
				new ClientAddress("HTTP", "http://127.0.0.1:1"), consumer)
				.setTopics(new HashSet<>(Arrays.asList(topics))).build());
		return consumer;
	}

	private static InformationPacket<Message> packet(String topic, String mime, String text) {
		return new InformationPacket<Message>(new ClientAddress("TCP", "tcp://127.0.0.1:9"),
				new BasicInformation.Builder<Message>(topic, mime, "txt", new StringMessage(text)).build());
	}

	/** Brokers the packets in order and returns the consumers of the first packet passed on. */
	@SafeVarargs
	private Set<ClientAddress> broker(BrokeringServiceLogic<Message> logic, InformationPacket<Message>... packets)
			throws Exception {
		// Each call builds and starts a new service on the test's channels, and always stops and
		// shuts it down before returning, even on failure.
		ConfigurableBrokerService<Message> service = new ConfigurableBrokerService.Builder<>("broker", input, logic,
				output, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			for (InformationPacket<Message> packet : packets) {
				input.put(packet);
			}
			// Only the first emitted packet is read; in the worker tests the earlier, bad-regex
			// packet is expected to yield no output, so this is the later one.
			return output.poll(5, TimeUnit.SECONDS).listConsumers();
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void topicBrokerAddsTheMatchingConsumers() throws Exception {
		// The topic broker should match EQUALS, STARTSWITH and ANY here; CONTAINS:news misses, the
		// EQUALS subscription limited to topic "other" misses, the REGEX one is not a topic
		// expression, and the paused ENDSWITH one is skipped although it matches.
		ClientAddress equals = subscribe("TOPIC", "EQUALS:weather.rome");
		ClientAddress starts = subscribe("TOPIC", "STARTSWITH:weather", "weather.rome");
		ClientAddress any = subscribe("TOPIC", "ANY");
		subscribe("TOPIC", "CONTAINS:news");
		subscribe("TOPIC", "EQUALS:weather.rome", "other");
		subscribe("REGEX", ".*");
		ClientAddress paused = subscribe("TOPIC", "ENDSWITH:rome");
		// subscribe returns only the consumer address, so the subscription to pause is found by
		// its consumer list and paused by its ID.
		manager.pauseSubscription(manager.getAllSubscriptions().stream()
				.filter(s -> s.listConsumers().contains(paused)).findFirst().get().getID());

		assertEquals(new HashSet<>(Arrays.asList(equals, starts, any)), broker(
				new TopicBrokerLogic<>(manager, TopicBrokerLogic.MIN_CACHE_SIZE), packet("weather.rome", "text/plain", "x")));
	}

	@Test
	public void regexAndXPathBrokersMatchTheMessage() throws Exception {
		ClientAddress regex = subscribe("REGEX", ".*temp=3\\d.*");
		subscribe("REGEX", ".*snow.*");
		ClientAddress xpath = subscribe("XPATH", "/report/temp > 30");
		subscribe("XPATH", "/report/temp < 0");
		// The composite runs both logics, so one packet collects consumers from regex and XPath
		// subscriptions together.
		CompositeBrokerLogic<Message> composite = new CompositeBrokerLogic<>(
				new RegexBrokerLogic<>(manager, RegexBrokerLogic.ApplyTo.ALL_TEXT_MESSAGES, RegexBrokerLogic.MIN_CACHE_SIZE),
				new XPathBrokerLogic<>(manager, 10));

		// For this XML body, ".*temp=3\d.*" matches "temp=35" and "/report/temp > 30" holds for
		// 35; the snow regex and "< 0" do not.
		assertEquals(new HashSet<>(Arrays.asList(regex, xpath)), broker(composite, packet("weather",
				MetadataConstants.Mime.XML, "<report><temp>35</temp><note>temp=35</note></report>")));
		// An octet-stream packet is expected to get no consumers, not even from the ".*temp=3\d.*"
		// subscription whose regex matches the text.
		assertEquals(Collections.emptySet(), broker(composite, packet("weather",
				MetadataConstants.Mime.OCTET_STREAM, "temp=35")));
	}

	@Test
	public void aWorkerEndedByABadSubscriptionIsReplaced() throws Exception {
		// "berth=[0-9" has an unclosed character class and cannot compile; the test expects the
		// worker that meets it to be replaced, so the weather packet that follows still reaches
		// its one consumer.
		subscribe("REGEX", "berth=[0-9", "berths");
		ClientAddress weather = subscribe("REGEX", ".*", "weather");
		assertEquals(Collections.singleton(weather), broker(
				new RegexBrokerLogic<>(manager, RegexBrokerLogic.ApplyTo.ALL_TEXT_MESSAGES, RegexBrokerLogic.MIN_CACHE_SIZE),
				packet("berths", "text/plain", "berth=4"), packet("weather", "text/plain", "sunny")));
	}

	@Test
	public void workersEndedInBrokersSharingAnExecutorAreEachReplaced() throws Exception {
		subscribe("REGEX", "berth=[0-9", "berths");
		ClientAddress weather = subscribe("REGEX", ".*", "weather");
		// Two brokers share one executor with two workers; each loses a worker to the bad regex,
		// and each must get a replacement.
		SharedInputWorkerExecutorService executor = new SharedInputWorkerExecutorService(2);
		List<MemoryChannel<InformationPacket<Message>>> inputs = Arrays.asList(input, new MemoryChannel<>("in2", 10));
		List<MemoryChannel<InformationPacket<Message>>> outputs = Arrays.asList(output, new MemoryChannel<>("out2", 10));
		// Arrays.asList returns a fixed-size list that still allows set, so the two slots are
		// filled inside the loop.
		List<ConfigurableBrokerService<Message>> services = Arrays.asList(null, null);
		for (int i = 0; i < 2; i++) {
			services.set(i, new ConfigurableBrokerService.Builder<>("broker" + i, inputs.get(i),
					new RegexBrokerLogic<>(manager, RegexBrokerLogic.ApplyTo.ALL_TEXT_MESSAGES, RegexBrokerLogic.MIN_CACHE_SIZE),
					outputs.get(i), new ServiceConfig.Builder().build()).setInputWorkerExecutorService(executor).build());
			services.get(i).start();
		}
		// both managers share the executor before either worker ends
		for (MemoryChannel<InformationPacket<Message>> in : inputs) {
			in.put(packet("berths", "text/plain", "berth=4"));
			in.put(packet("weather", "text/plain", "sunny"));
		}
		try {
			for (MemoryChannel<InformationPacket<Message>> out : outputs) {
				// Every output must carry the weather packet with only the weather consumer; a
				// broker left without a worker would emit nothing, and poll would return null
				// after five seconds.
				assertEquals(Collections.singleton(weather), out.poll(5, TimeUnit.SECONDS).listConsumers());
			}
		} finally {
			for (ConfigurableBrokerService<Message> service : services) {
				service.stop();
				service.shutdown();
			}
			// The executor was built here and handed to both services, so it is shut down
			// separately after both have stopped.
			executor.shutdownNow();
		}
	}
}
