/*
 * Checks the HTTP subscription service against a SimpleSubscriptionManager that the tests also
 * read directly. Subscriptions are created by POST, listed at /subscription/index with Accept
 * negotiation, replaced by PUT and removed by DELETE, with status codes checked at each step.
 * Another test checks that the index gives back each posted subscription with identical JSON,
 * including non-ASCII topics. A third checks that an already-expired subscription drops out of the
 * manager after the service starts.
 */
package afrl.phoenix.io.http.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.TestSupport;
import afrl.phoenix.core.BasicSubscription;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Expression;
import afrl.phoenix.core.Subscription;
import afrl.phoenix.services.subscription.SimpleSubscriptionManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import org.junit.Test;

/**
 * Job 7: subscriptions registered, listed, replaced and deleted over HTTP.
 */
public class HttpSubscriptionServiceTest {

	private final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Shared by the service and the assertions, so registrations are checked without going through
	 * HTTP.
	 */
	private final SimpleSubscriptionManager manager = new SimpleSubscriptionManager("manager");
	/**
	 * Set by start; each test that calls it gets a new free port.
	 */
	private String root;

	/** Starts an HttpSubscriptionService for the manager under a root on a free port. */
	private HttpSubscriptionService start() throws Exception {
		root = "http://127.0.0.1:" + TestSupport.freePort() + "/phoenix";
		HttpSubscriptionService service = new HttpSubscriptionService("subs", URI.create(root), manager);
		service.start();
		return service;
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The expression value takes the form "EQUALS:" followed by the topic.
	 */
	private static Subscription subscription(String topic) {
		return BasicSubscription.builder(new Expression("TOPIC", "EQUALS:" + topic),
				new ClientAddress("HTTP", "http://127.0.0.1:1"), new ClientAddress("TCP", "tcp://127.0.0.1:2")).build();
	}

	@Test
	public void subscriptionsAreManagedOverHttp() throws Exception {
		HttpSubscriptionService service = start();
		try {
			String base = root + "/subscription";
			Subscription weather = subscription("weather");
			HttpResponse<String> created = send(HttpRequest.newBuilder(URI.create(base))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(weather.toJSONString())));
			assertEquals(201, created.statusCode());
			// A created subscription returns 201 with its ID as the response body.
			assertEquals(weather.getID(), created.body());
			assertEquals(weather, manager.getSubscription(weather.getID()));

			// With no Accept header, the index is still served and lists the ID.
			assertTrue(send(HttpRequest.newBuilder(URI.create(base + "/index"))).body().contains(weather.getID()));
			// Both a wildcard and a list that accepts JSON at q=0.9 must get the index.
			for (String accept : new String[] { "*/*", "application/json;q=0.9, text/html" }) {
				HttpResponse<String> listed = send(HttpRequest.newBuilder(URI.create(base + "/index")).header("Accept", accept));
				assertEquals(200, listed.statusCode());
				assertTrue(listed.body().contains(weather.getID()));
			}
			// An Accept that allows only HTML cannot be met by the index, so the service answers
			// 406.
			assertEquals(406, send(HttpRequest.newBuilder(URI.create(base + "/index")).header("Accept", "text/html")).statusCode());
			// A GET on the subscription root returns an HTML page instead of the index.
			HttpResponse<String> api = send(HttpRequest.newBuilder(URI.create(base)));
			assertEquals(200, api.statusCode());
			assertTrue(api.body().contains("<html>"));

			Subscription news = subscription("news");
			// A PUT to the old ID with a different subscription replaces it, so the count stays at
			// 1 and the new ID is found.
			HttpResponse<String> replaced = send(HttpRequest.newBuilder(URI.create(base + "/" + weather.getID()))
					.header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString(news.toJSONString())));
			assertEquals(200, replaced.statusCode());
			assertEquals(1, manager.getNumberOfSubscriptions());
			assertEquals(news, manager.getSubscription(news.getID()));

			// A non-JSON Content-Type gets 415; JSON that is not a subscription gets 400.
			assertEquals(415, send(HttpRequest.newBuilder(URI.create(base)).header("Content-Type", "text/plain")
					.POST(HttpRequest.BodyPublishers.ofString("x"))).statusCode());
			assertEquals(400, send(HttpRequest.newBuilder(URI.create(base)).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"not\":\"a subscription\"}"))).statusCode());

			URI delete = URI.create(base + "/" + news.getID());
			// The first DELETE returns 204; a second DELETE and a GET on the same ID both return
			// 404.
			assertEquals(204, send(HttpRequest.newBuilder(delete).DELETE()).statusCode());
			assertEquals(404, send(HttpRequest.newBuilder(delete).DELETE()).statusCode());
			assertEquals(404, send(HttpRequest.newBuilder(delete)).statusCode());
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void indexListsSubscriptionsAsPosted() throws Exception {
		HttpSubscriptionService service = start();
		try {
			Subscription weather = subscription("weather");
			// Copies the helper's subscription but with a non-ASCII topic and an attribute
			// containing an apostrophe, so escaping and encoding are exercised.
			Subscription harbor = BasicSubscription.builder(subscription("東京湾.weather"))
					.setTopics(Collections.singleton("東京湾.weather"))
					.setAttributes(Collections.singletonMap("office", "harbor master's office")).build();
			for (Subscription posted : new Subscription[] { weather, harbor }) {
				assertEquals(201, send(HttpRequest.newBuilder(URI.create(root + "/subscription"))
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(posted.toJSONString()))).statusCode());
			}
			// An explicit JSON Accept header makes the index body parseable as a JSON array.
			JSONArray index = (JSONArray) new JSONParser().parse(send(HttpRequest.newBuilder(
					URI.create(root + "/subscription/index")).header("Accept", "application/json")).body());
			assertEquals(2, index.size());
			for (Object listed : index) {
				Subscription subscription = BasicSubscription.valueOf((Map<String, Object>) listed);
				// The index order is not relied on; each entry is matched to what was posted by
				// its ID.
				Subscription posted = subscription.getID().equals(weather.getID()) ? weather : harbor;
				assertEquals(posted.toJSONString(), subscription.toJSONString());
			}
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void expiredSubscriptionsAreDropped() throws Exception {
		// "-PT1S" sets the expiry one second in the past, so this subscription is already expired
		// when registered.
		manager.registerSubscription(BasicSubscription.builder(subscription("old")).setExpireDate("-PT1S").build());
		manager.registerSubscription(subscription("new"));
		HttpSubscriptionService service = start();
		try {
			// Waits up to 50 × 100 ms for the count to fall from 2 to 1.
			for (int i = 0; i < 50 && manager.getNumberOfSubscriptions() > 1; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, manager.getNumberOfSubscriptions());
		} finally {
			service.stop();
			service.shutdown();
		}
	}
}
