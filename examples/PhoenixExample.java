/*
 * Wires a publish-subscribe pipeline in one process and keeps it running until the JVM exits.
 * Subscriptions arrive over HTTP into an in-memory manager. Published messages arrive over HTTP
 * into one memory channel, which a broker built on that same manager reads, writing to a second
 * channel. A deliverator reads the second channel and sends each packet on through combined TCP,
 * UDP and HTTP logics. The manager object and the two channels are the only state the four
 * services share. Services are started in list order and stopped in the same order from a shutdown
 * hook.
 */
import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.framework.Service;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.io.http.dissemination.HttpMessageDisseminationLogic;
import afrl.phoenix.io.http.publication.HttpPublicationService;
import afrl.phoenix.io.http.subscription.HttpSubscriptionService;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.brokering.ConfigurableBrokerService;
import afrl.phoenix.services.brokering.TopicBrokerLogic;
import afrl.phoenix.services.dissemination.CompositeDisseminationLogic;
import afrl.phoenix.services.dissemination.ConfigurableDeliverator;
import afrl.phoenix.services.dissemination.DisseminationServiceLogic.UpdateConsumerList;
import afrl.phoenix.services.dissemination.TcpMessageSquirtDisseminationLogic;
import afrl.phoenix.services.dissemination.UdpMessageDisseminationLogic;
import afrl.phoenix.services.subscription.SimpleSubscriptionManager;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Phoenix's example: messages POSTed over HTTP are brokered by topic against
 * the subscriptions registered over HTTP, and delivered to each subscribed TCP,
 * UDP or HTTP consumer. Runs on 127.0.0.1 until it is stopped.
 *
 * Arguments: [subscription port (8081)] [publication port (8082)]
 */
public final class PhoenixExample {

	public static void main(final String[] args) throws Exception {
		final String subscriptionRoot = "http://127.0.0.1:" + (args.length > 0 ? args[0] : "8081") + "/phoenix";
		final String publicationRoot = "http://127.0.0.1:" + (args.length > 1 ? args[1] : "8082") + "/phoenix";
		// This one default config is shared by the broker and the deliverator.
		final ServiceConfig config = new ServiceConfig.Builder().build();

		final SimpleSubscriptionManager subscriptions = new SimpleSubscriptionManager("subscriptions");
		// Both channels are built with 1000 as their size argument. The published channel links
		// publication to the broker, and the brokered channel links the broker to the deliverator.
		final MemoryChannel<InformationPacket<Message>> published = new MemoryChannel<>("published", 1000);
		final MemoryChannel<InformationPacket<Message>> brokered = new MemoryChannel<>("brokered", 1000);

		// This list order is both the start order and the stop order used by the hook, so the two
		// HTTP endpoints stop before the broker and the deliverator.
		final List<Service> services = Arrays.asList(
				new HttpSubscriptionService("subscription", URI.create(subscriptionRoot), subscriptions),
				new HttpPublicationService.Builder("publication", URI.create(publicationRoot), published,
						HttpPublicationService.getDefaultConfig()).build(),
				new ConfigurableBrokerService.Builder<Message>("broker", published,
						new TopicBrokerLogic<>(subscriptions, TopicBrokerLogic.MIN_CACHE_SIZE), brokered, config).build(),
				new ConfigurableDeliverator.Builder<Message>("deliverator", brokered,
						new CompositeDisseminationLogic<Message>(
								new TcpMessageSquirtDisseminationLogic<>(UpdateConsumerList.NEVER),
								new UdpMessageDisseminationLogic<>(100, UpdateConsumerList.NEVER),
								new HttpMessageDisseminationLogic<>()),
						null, config).build());

		// Each service gets stop and then shutdown. A failure is only printed and the loop goes
		// on, so one service that throws does not leave the rest running.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (final Service service : services) {
				try {
					service.stop();
					service.shutdown();
				} catch (final Exception e) {
					System.err.println(service.getID() + " did not stop cleanly: " + e.getMessage());
				}
			}
		}));
		// The hook is registered before anything starts, so an exit during startup still runs stop
		// and shutdown on every service. Any service that throws there is only reported.
		for (final Service service : services) {
			service.start();
		}
		System.out.println("Subscriptions: POST JSON to " + subscriptionRoot + "/subscription");
		System.out.println("Messages: POST to " + publicationRoot + "/message/{topic}/{format}");
		// Joining the current thread waits on itself, so main blocks until the JVM shuts down.
		Thread.currentThread().join();
	}
}
