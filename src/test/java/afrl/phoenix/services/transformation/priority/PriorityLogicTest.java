/*
 * Checks that priority assessors map packets into a configured integer range, and that priority
 * enforcement runs a sub-pipeline only for packets above a threshold. Each assessor is given a
 * range, wrapped in an assessment logic and driven through the shared transform helper, and the
 * priority of each output packet is collected in input order. Packets carry a "level" attribute
 * and a consumer address so that one packet can be scored by several assessors at once.
 */
package afrl.phoenix.services.transformation.priority;

import static afrl.phoenix.TestSupport.packet;
import static afrl.phoenix.TestSupport.textPacket;
import static afrl.phoenix.TestSupport.transform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.transformation.SHA256MessageHashingTransform;
import afrl.phoenix.services.transformation.priority.assessors.AttributeAssessor;
import afrl.phoenix.services.transformation.priority.assessors.CompositeAssessor;
import afrl.phoenix.services.transformation.priority.assessors.ConsumerAssessor;
import afrl.phoenix.services.transformation.priority.assessors.MimeTypeAssessor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 11: priorities assessed inside their range, and the threshold enforced.
 */
public class PriorityLogicTest {

	private static final ServiceConfig CONFIG = new ServiceConfig.Builder().build();
	/**
	 * Only this address is listed in the consumer assessor's table; OTHER differs from it only in
	 * port, so it falls back to the default priority.
	 */
	private static final ClientAddress VIP = new ClientAddress("TCP", "tcp://127.0.0.1:1");
	private static final ClientAddress OTHER = new ClientAddress("TCP", "tcp://127.0.0.1:2");

	/**
	 * Builds a text packet with the given "level" attribute and one consumer, which is the input
	 * shape that the level, consumer and composite assessors all read.
	 */
	private static InformationPacket<Message> withLevel(String level, ClientAddress consumer) {
		InformationPacket<Message> packet = textPacket("t", "x");
		packet.getInformation().setAttribute("level", level);
		packet.addConsumer(consumer);
		return packet;
	}

	/**
	 * Uses the range 0 to 4, so relative priorities 0.0, 0.5 and 1.0 are expected to land on 0, 2
	 * and 4.
	 */
	private static List<Integer> priorities(PriorityAssessor<Message> assessor, InformationPacket<Message>... packets)
			throws Exception {
		return priorities(assessor, new PriorityRange(0, 4), packets);
	}

	private static List<Integer> priorities(PriorityAssessor<Message> assessor, PriorityRange range,
			InformationPacket<Message>... packets) throws Exception {
		// The range must be set before the assessor is wrapped and run, because the assessment
		// logic scales into whatever range the assessor holds at that point.
		assessor.setPriorityRange(range);
		List<Integer> priorities = new ArrayList<>();
		for (InformationPacket<Message> packet : transform(new PriorityAssessmentLogic<>(assessor), CONFIG, packets)) {
			priorities.add(packet.getPriority());
		}
		return priorities;
	}

	/**
	 * Maps "low" to 0.0 and "high" to 1.0; any other level gets the 0.5 default.
	 */
	private static AttributeAssessor<Message> levelAssessor() {
		Map<String, RelativePriority> levels = new HashMap<>();
		levels.put("low", new RelativePriority(0.0));
		levels.put("high", new RelativePriority(1.0));
		return new AttributeAssessor<>("level", levels, new RelativePriority(0.5));
	}

	/**
	 * VIP is the only listed consumer, at 1.0, and every other consumer gets 0.0; MAX picks the
	 * highest score when a packet has several consumers.
	 */
	private static ConsumerAssessor<Message> consumerAssessor() {
		return new ConsumerAssessor<>(Collections.singletonMap(URI.create("tcp://127.0.0.1:1"), new RelativePriority(1.0)),
				new RelativePriority(0.0), ConsumerAssessor.ConsumerAssessorPriorityAggregator.MAX);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void assessorsSetPrioritiesInsideTheRange() throws Exception {
		// With the 0 to 4 range, low gives 0, high gives 4, and the unlisted level "other" gets
		// the default 0.5, which gives 2.
		assertEquals(List.of(0, 4, 2), priorities(levelAssessor(),
				withLevel("low", OTHER), withLevel("high", OTHER), withLevel("other", OTHER)));
		// Two mime groups are spread over 0 to 4: text/plain gives 1 and image/png gives 4, while
		// the unlisted image/gif is expected to get 1, the same as the first group.
		assertEquals(List.of(1, 4, 1), priorities(new MimeTypeAssessor<>(new String[][] { { "text/plain" }, { "image/png" } }),
				textPacket("t", "x"), packet("t", "image/png", new ByteArrayMessage(new byte[] { 1 })),
				packet("t", "image/gif", new ByteArrayMessage(new byte[] { 1 }))));
		assertEquals(List.of(4, 0), priorities(consumerAssessor(), withLevel("low", VIP), withLevel("low", OTHER)));

		// Both assessors are weighted 1.0. The expected values equal the mean of their relative
		// priorities: low plus VIP is 0.0 and 1.0, which gives 0.5 and so 2; low plus OTHER gives
		// 0; high plus VIP gives 4.
		CompositeAssessor<Message> composite = new CompositeAssessor<>();
		composite.addAssessor(levelAssessor(), 1.0);
		composite.addAssessor(consumerAssessor(), 1.0);
		assertEquals(List.of(2, 0, 4), priorities(composite,
				withLevel("low", VIP), withLevel("low", OTHER), withLevel("high", VIP)));
	}

	/**
	 * Five mime groups must still fit into only three integer priorities without overflowing the
	 * range.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void moreMimeGroupsThanPrioritiesStayInsideTheRange() throws Exception {
		MimeTypeAssessor<Message> assessor = new MimeTypeAssessor<>(
				new String[][] { { "m/1" }, { "m/2" }, { "m/3" }, { "m/4" }, { "m/5" } });
		// In the range 10 to 12, the unlisted text packet and group m/3 both get 10, and the last
		// group, m/5, gets the top value, 12.
		assertEquals(List.of(10, 10, 12), priorities(assessor, new PriorityRange(10, 12), textPacket("t", "x"),
				packet("t", "m/3", new ByteArrayMessage(new byte[] { 1 })),
				packet("t", "m/5", new ByteArrayMessage(new byte[] { 1 }))));
	}

	/**
	 * A threshold of 2 is strict: a packet at priority 2 skips the hashing pipeline and a packet
	 * at 3 runs it.
	 */
	@Test
	public void theEnforcerRunsItsPipelineAboveTheThreshold() throws Exception {
		InformationPacket<Message> low = textPacket("t", "low");
		low.setPriority(2);
		InformationPacket<Message> high = textPacket("t", "high");
		high.setPriority(3);
		// With the first argument false, packets outside the threshold are still passed through,
		// just unhashed, so two packets come out.
		List<InformationPacket<Message>> out = transform(new PriorityEnforcementLogic<>(false,
				new PriorityThresholdEnforcer<>(2), new SHA256MessageHashingTransform<>()), CONFIG, low, high);
		assertEquals(2, out.size());
		assertFalse(out.get(0).getInformation().listAttributeNames().contains(SHA256MessageHashingTransform.MESSAGE_HASH));
		assertTrue(out.get(1).getInformation().listAttributeNames().contains(SHA256MessageHashingTransform.MESSAGE_HASH));

		// An expiry date one second in the past makes the packet already expired when it is
		// transformed.
		InformationPacket<Message> expired = textPacket("t", "old");
		expired.setExpireDate(System.currentTimeMillis() - 1000);
		// With the first argument true, the expired packet yields no output at all.
		assertTrue(transform(new PriorityEnforcementLogic<>(true, new PriorityThresholdEnforcer<>(2),
				new SHA256MessageHashingTransform<>()), CONFIG, expired).isEmpty());
	}
}
