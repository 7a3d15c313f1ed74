/*
 * Checks query services that answer a submitted query by emitting packets. FileQueryLogic reads
 * back packets archived by FileRepositoryLogic, and HttpScrapingLogic fetches a page.
 * ScheduledQueryService re-runs a query each period until it is cancelled or past its end date.
 * query builds a Query from an expression type, text, attributes and optional topics.
 * archivedRepository writes packets into a fresh temporary folder and returns a logic that reads
 * them back, and messages collects message texts from output.
 */
package afrl.phoenix.services.query;

import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.core.BasicQuery;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Expression;
import afrl.phoenix.core.Query;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.BinaryMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.io.http.query.HttpScrapingLogic;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.repository.FileRepositoryLogic;
import afrl.phoenix.services.repository.FileRepositoryLogic.FileExtension;
import afrl.phoenix.services.repository.FileRepositoryLogic.OutputFormat;
import afrl.phoenix.services.repository.FileRepositoryLogic.StoreFileURI;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 16 and 17: archived packets and scraped pages found back as packets,
 * once or every period.
 */
public class QueryServiceTest {

	/**
	 * One fixed asker address, used for every query built here.
	 */
	private static final ClientAddress ASKER = new ClientAddress("TCP", "tcp://127.0.0.1:9");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Capacity 100 leaves room for repeated scheduled results while the test is waiting.
	 */
	private final MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 100);

	private static Query query(String type, String expression, Map<String, String> attributes, String... topics) {
		return BasicQuery.builder(new Expression(type, expression, attributes), ASKER)
				.setTopics(Arrays.asList(topics)).build();
	}

	private FileQueryLogic<Message> archivedRepository(InformationPacket<Message>... packets) throws Exception {
		// newFolder refuses a name that already exists, so this helper can run only once per test.
		File repository = folder.newFolder("repo");
		// Packets are stored as binary packets with no extension and no URI attribute; the query
		// logic below is given the same format so it can parse the files back.
		FileRepositoryLogic<Message> archive = new FileRepositoryLogic<>("archive", repository.toURI(),
				OutputFormat.BINARY_PACKET, FileExtension.NONE, StoreFileURI.NO);
		for (InformationPacket<Message> packet : packets) {
			archive.serviceAction(packet);
		}
		// "FILE" is the expression type this logic answers, and every file query below uses it.
		return new FileQueryLogic<>("query", "FILE", repository.toURI().toString(), OutputFormat.BINARY_PACKET);
	}

	/**
	 * Polls count packets, five seconds each; a set ignores the order in which files are read
	 * back.
	 */
	private Set<String> messages(int count) throws Exception {
		Set<String> messages = new HashSet<>();
		for (int i = 0; i < count; i++) {
			messages.add(output.poll(5, TimeUnit.SECONDS).getInformation().getMessage().toString());
		}
		return messages;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void archivedPacketsAreFoundByUidAndDate() throws Exception {
		InformationPacket<Message> rain = textPacket("weather", "rain");
		FileQueryLogic<Message> logic = archivedRepository(rain, textPacket("weather", "sun"), textPacket("news", "vote"));
		ConfigurableQueryService<Message> service = new ConfigurableQueryService.Builder<>("files", logic, output,
				new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			// UID= selects one archived packet by its information ID; no attributes and no topics.
			service.submitQuery(query("FILE", "UID=" + rain.getInformation().getID(), null));
			assertEquals(rain, output.poll(5, TimeUnit.SECONDS));
			// folders dated before the date still hold the newer files
			try (Stream<Path> paths = Files.walk(folder.getRoot().toPath())) {
				// Only directories get the fixed modification time; the packet files keep their
				// own times.
				paths.filter(Files::isDirectory).forEach(path -> path.toFile().setLastModified(631_152_000_000L));
			}
			// SINCEDATE with topic weather returns rain and sun but not vote, which is under news.
			service.submitQuery(query("FILE", "SINCEDATE=2000-01-01T00:00:00.000Z", null, "weather"));
			assertEquals(new HashSet<>(Arrays.asList("rain", "sun")), messages(2));
			// * sets no lower bound, so all three packets come back.
			service.submitQuery(query("FILE", "SINCEDATE=*", null));
			assertEquals(new HashSet<>(Arrays.asList("rain", "sun", "vote")), messages(3));
			// A date later than every file and a UID matching nothing must each emit nothing; one
			// 500 ms poll covers both.
			service.submitQuery(query("FILE", "SINCEDATE=2999-01-01T00:00:00.000Z", null));
			service.submitQuery(query("FILE", "UID=0-0-0-0-0", null));
			assertNull(output.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	public void aScrapedPageBecomesAPacket() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/page", exchange -> {
			byte[] page = "<html>news</html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		http.start();
		// Threads alive before the service starts, so that only threads it creates are checked at
		// the end.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		MemoryChannel<InformationPacket<BinaryMessage>> pages = new MemoryChannel<>("pages", 10);
		ConfigurableQueryService<BinaryMessage> service = new ConfigurableQueryService.Builder<>("scrape",
				new HttpScrapingLogic(), pages, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			// The query's topic "web" becomes the packet topic, and the page's Content-Type header
			// becomes its MIME type.
			service.submitQuery(query("HTTP", "http://127.0.0.1:" + http.getAddress().getPort() + "/page", null, "web"));
			InformationPacket<BinaryMessage> packet = pages.poll(5, TimeUnit.SECONDS);
			assertEquals("web", packet.getInformation().getTopic());
			assertEquals("text/html", packet.getInformation().getMIME());
			assertEquals("<html>news</html>", new String(packet.getInformation().getMessage().getBytes(), StandardCharsets.UTF_8));
		} finally {
			service.stop();
			service.shutdown();
			http.stop(0);
		}
		// the scraping logic's HTTP clients are stopped with the service
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Each new thread named with the HttpClient@ prefix gets five seconds to end after
			// shutdown and must then be dead.
			if (!before.contains(thread) && thread.getName().startsWith("HttpClient@")) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scheduledQueriesRunEveryPeriodUntilCancelledOrEnded() throws Exception {
		InformationPacket<Message> rain = textPacket("weather", "rain");
		ScheduledQueryService<Message> service = new ScheduledQueryService.Builder<>("scheduled",
				archivedRepository(rain), output, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			// Runs at once, then every 100 ms, by these attribute keys.
			Map<String, String> schedule = Map.of("SCHEDULED", "true", "INITIAL_DELAY", "0", "PERIOD", "100",
					"TIME_UNIT", "MILLISECONDS");
			Query periodic = query("FILE", "UID=" + rain.getInformation().getID(), schedule);
			service.submitQuery(periodic);
			// While it is scheduled, the periodic query is listed.
			assertEquals(Collections.singletonList(periodic), service.listQueries());
			for (int i = 0; i < 3; i++) {
				// Three results from one submission show that it repeats.
				assertEquals(rain, output.poll(5, TimeUnit.SECONDS));
			}
			// Cancelling a known ID returns true and removes the query from the list.
			assertTrue(service.cancelQuery(periodic.getID()));
			assertTrue(service.listQueries().isEmpty());
			// The sleep lets a run already under way finish, and clear drops its result, so the
			// 500 ms poll only sees runs after the cancel.
			Thread.sleep(200);
			output.clear();
			assertNull(output.poll(500, TimeUnit.MILLISECONDS));

			Map<String, String> ended = new HashMap<>(schedule);
			// An END_DATE already passed: the query is expected neither to run nor to stay listed.
			ended.put("END_DATE", "2000-01-01T00:00:00.000Z");
			service.submitQuery(query("FILE", "UID=" + rain.getInformation().getID(), ended));
			assertNull(output.poll(500, TimeUnit.MILLISECONDS));
			assertTrue(service.listQueries().isEmpty());

			// queries kept while the service is stopped are all cancelled
			Map<String, String> hourly = new HashMap<>(schedule);
			// A one-hour delay keeps these two queries from running during the test.
			hourly.put("INITIAL_DELAY", "1");
			hourly.put("TIME_UNIT", "HOURS");
			service.submitQuery(query("FILE", "UID=1", hourly));
			service.submitQuery(query("FILE", "UID=2", hourly));
			// Stopped first, to check that queries held by a stopped service can still all be
			// cancelled.
			service.stop();
			assertTrue(service.cancelAllQueries());
			assertTrue(service.listQueries().isEmpty());
		} finally {
			// The finally block stops the service as well, so it also ends when an assertion fails
			// before the stop above.
			service.stop();
			service.shutdown();
		}
	}
}
