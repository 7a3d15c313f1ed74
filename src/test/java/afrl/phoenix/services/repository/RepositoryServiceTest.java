/*
 * Checks repository logics that archive each packet and pass it on. FileRepositoryLogic writes
 * packet files into a folder per topic, SubscribingRepoLogic archives only packets addressed to
 * REPO_CONSUMER, and H2RepoLogic writes rows to an H2 database. archive runs packets one at a time
 * through a ConfigurableRepositoryService and collects what it passed on. Afterwards the tests
 * read the files from disk and the H2 rows over JDBC.
 */
package afrl.phoenix.services.repository;

import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.repository.FileRepositoryLogic.FileExtension;
import afrl.phoenix.services.repository.FileRepositoryLogic.OutputFormat;
import afrl.phoenix.services.repository.FileRepositoryLogic.StoreFileURI;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 14 and 15: packets archived into files and into an H2 database, and
 * passed on.
 */
public class RepositoryServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the packets through a ConfigurableRepositoryService and returns what it passed on. */
	@SafeVarargs
	static List<InformationPacket<Message>> archive(RepositoryServiceLogic<Message, Message> logic,
			InformationPacket<Message>... packets) throws Exception {
		// Fresh channels per call; each packet is put and its output awaited before the next, so
		// passed keeps the input order.
		MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 10);
		MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 10);
		ConfigurableRepositoryService<Message, Message> service = new ConfigurableRepositoryService.Builder<Message, Message>(
				"repo", input, logic, output, new ServiceConfig.Builder().build()).build();
		service.start();
		try {
			List<InformationPacket<Message>> passed = new ArrayList<>();
			for (InformationPacket<Message> packet : packets) {
				input.put(packet);
				passed.add(output.poll(5, TimeUnit.SECONDS));
			}
			return passed;
		} finally {
			service.stop();
			service.shutdown();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void filesAreWrittenUnderTheRepository() throws Exception {
		File json = folder.newFolder("json");
		File binary = folder.newFolder("binary");
		InformationPacket<Message> kept = textPacket("weather", "kept");
		// Only kept is addressed to the repository consumer, so the subscribing wrapper archives
		// it alone while the JSON logic archives both packets.
		kept.addConsumer(SubscribingRepoLogic.REPO_CONSUMER);
		InformationPacket<Message> skipped = textPacket("weather", "skipped");
		// The composite runs the JSON file logic and the subscribing binary logic on each packet;
		// only the JSON logic stores its file URI as an attribute.
		List<InformationPacket<Message>> passed = archive(new CompositeRepoLogic<>(
				new FileRepositoryLogic<>("json", json.toURI(), OutputFormat.JSON_PACKET, FileExtension.USE_FORMAT, StoreFileURI.AS_ATTRIBUTE),
				new SubscribingRepoLogic<>(new FileRepositoryLogic<Message>("binary", binary.toURI(),
						OutputFormat.BINARY_PACKET, FileExtension.USE_FORMAT, StoreFileURI.NO))), kept, skipped);

		assertEquals(2, passed.size());
		for (InformationPacket<Message> packet : passed) {
			// DATA_ARCHIVE_URI holds the JSON file's URI because that logic uses AS_ATTRIBUTE; the
			// binary logic uses NO.
			File file = new File(URI.create(packet.getAttribute("DATA_ARCHIVE_URI", "")));
			// Files go under a folder named after the topic, and USE_FORMAT gives the JSON packet
			// extension.
			assertTrue(file.toPath().startsWith(json.toPath().resolve("weather")));
			assertTrue(file.getName().endsWith(".afrl-nimble-packet+json"));
			InformationPacket<Message> read = InformationPacket.valueOf(Files.readString(file.toPath()));
			assertEquals(packet.getInformation().getMessage(), read.getInformation().getMessage());
		}
		try (Stream<Path> files = Files.walk(binary.toPath())) {
			List<Path> written = new ArrayList<>();
			files.filter(Files::isRegularFile).forEach(written::add);
			// Exactly one binary file, holding kept.
			assertEquals(1, written.size());
			assertTrue(written.get(0).toString().endsWith(".afrl-nimble-packet"));
			assertEquals("kept", InformationPacket.valueOf(Files.readAllBytes(written.get(0))).getInformation().getMessage().toString());
		}

		// a batch passed on keeps its packets when the next batch is archived
		CompositeRepoLogic<Message> batches = new CompositeRepoLogic<>(new FileRepositoryLogic<Message>("batches",
				folder.newFolder("batches").toURI(), OutputFormat.MESSAGE, FileExtension.NONE, StoreFileURI.NO));
		// The first returned list is compared only after the second call, so it must stay
		// unchanged when the logic handles another batch.
		List<InformationPacket<Message>> first = batches.serviceAction(List.of(kept));
		batches.serviceAction(List.of(skipped));
		assertEquals(List.of(kept), first);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void h2RowsHoldEachPacketOrItsMetadata() throws Exception {
		// JDBC_PREFIX plus a path inside the temporary folder gives a database file that is
		// removed with the folder.
		String url = H2RepoLogic.JDBC_PREFIX + new File(folder.getRoot(), "phoenix").getAbsolutePath();
		ClientAddress database = new ClientAddress("H2", url);
		InformationPacket<Message> first = textPacket("weather", "one");
		InformationPacket<Message> second = textPacket("news", "two");
		// PACKETS stores each whole packet as JSON with its UID and topic; METADATA, used next on
		// the same database, stores the UID and archive URI.
		archive(new H2RepoLogic<>("h2", database, H2RepoLogic.STORES.PACKETS), first, second);
		InformationPacket<Message> described = textPacket("maps", "three");
		// The metadata row takes its ARCHIVE_URI from this attribute.
		described.getInformation().setAttribute("DATA_ARCHIVE_URI", "file:/archive/three");
		archive(new H2RepoLogic<>("h2", database, H2RepoLogic.STORES.METADATA), described);

		try (Connection connection = DriverManager.getConnection(url)) {
			List<String> packets = new ArrayList<>();
			try (ResultSet rows = connection.createStatement().executeQuery(
					"SELECT UID, TOPIC, PACKET_JSON FROM InformationPackets ORDER BY SUR_ID")) {
				while (rows.next()) {
					packets.add(rows.getString(2));
					// The stored UID must equal the ID inside the stored packet JSON.
					assertEquals(rows.getString(1), InformationPacket.valueOf(rows.getString(3)).getInformation().getID());
				}
			}
			assertEquals(List.of("weather", "news"), packets);
			try (ResultSet rows = connection.createStatement().executeQuery(
					"SELECT UID, ARCHIVE_URI FROM InformationMetadata")) {
				assertTrue(rows.next());
				assertEquals(described.getInformation().getID(), rows.getString(1));
				assertEquals("file:/archive/three", rows.getString(2));
			}
		}
	}

	@Test
	public void h2RowsForEveryPacketFromNewSourcesAcrossWorkers() throws Exception {
		String url = H2RepoLogic.JDBC_PREFIX + new File(folder.getRoot(), "sources").getAbsolutePath();
		// Capacity 240 holds every packet, so put never waits on the workers.
		MemoryChannel<InformationPacket<Message>> input = new MemoryChannel<>("in", 240);
		MemoryChannel<InformationPacket<Message>> output = new MemoryChannel<>("out", 240);
		ConfigurableRepositoryService<Message, Message> service = new ConfigurableRepositoryService.Builder<Message, Message>(
				"repo", input, new H2RepoLogic<>("h2", new ClientAddress("H2", url), H2RepoLogic.STORES.PACKETS), output,
				new ServiceConfig.Builder().setNumberOfInputWorkers(4).setMaximumInputWorkers(4).build()).build();
		service.start();
		try {
			for (int i = 0; i < 240; i++) {
				// i / 8 gives 30 sources on ports 2000 to 2029 with 8 packets each, so new sources
				// keep appearing while workers run.
				input.put(new InformationPacket<Message>(new ClientAddress("TCP", "tcp://127.0.0.1:" + (2000 + i / 8)),
						new BasicInformation.Builder<Message>("t", "text/plain", "txt", new StringMessage("" + i)).build()));
			}
			for (int i = 0; i < 240; i++) {
				// All 240 packets must be passed on before the service is stopped and the rows
				// counted.
				assertTrue(output.poll(5, TimeUnit.SECONDS) != null);
			}
		} finally {
			service.stop();
			service.shutdown();
		}
		try (Connection connection = DriverManager.getConnection(url);
				ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM InformationPackets")) {
			assertTrue(rows.next());
			// Exactly one row per packet: none lost and none written twice.
			assertEquals(240, rows.getInt(1));
		}
	}
}
