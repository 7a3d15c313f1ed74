/*
 * Checks that RoutingOutputManager sends each packet to the one output channel picked by
 * PacketAttributeRoutingPolicy. A helper creates one memory channel per name the definition lists
 * and hands them to the manager. After each route call, the test polls the channels to find which
 * one got the packet. Rules match a long priority, a string attribute and a boolean attribute, and
 * packets matching no rule go to the definition's default channel.
 */
package afrl.phoenix.framework.managers.output;

import static afrl.phoenix.TestSupport.textPacket;
import static org.junit.Assert.assertEquals;

import afrl.phoenix.channel.MemoryChannel;
import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.framework.managers.output.PacketAttributeRoutingPolicy.Definition;
import afrl.phoenix.framework.managers.output.PacketAttributeRoutingPolicy.Definition.Rule;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 18: each packet goes to the channel its attribute rules pick.
 */
public class RoutingOutputManagerTest {

	/**
	 * Insertion order keeps the channels in the same order as definition.listChannels().
	 */
	private final Map<String, MemoryChannel<InformationPacket<Message>>> channels = new LinkedHashMap<>();

	/**
	 * Adds one capacity-10 channel per listed name and builds the manager over those channels.
	 */
	private RoutingOutputManager<Message> manager(Definition definition) {
		for (String name : definition.listChannels()) {
			channels.put(name, new MemoryChannel<>(name, 10));
		}
		return new RoutingOutputManager<>("router", new ArrayList<OutputChannel<InformationPacket<Message>>>(
				channels.values()), new PacketAttributeRoutingPolicy<>(definition), false);
	}

	/**
	 * Routes the packet and returns the name of the first channel holding one; poll removes it, so
	 * the channels are empty again for the next call. Returns null if no channel received the
	 * packet.
	 */
	private String routedTo(RoutingOutputManager<Message> manager, InformationPacket<Message> packet) throws Exception {
		manager.route(packet);
		for (Map.Entry<String, MemoryChannel<InformationPacket<Message>>> channel : channels.entrySet()) {
			if (channel.getValue().poll() != null) {
				return channel.getKey();
			}
		}
		return null;
	}

	@Test
	public void aLongRuleOnPriorityPicksTheChannel() throws Exception {
		RoutingOutputManager<Message> manager = manager(new Definition(Arrays.asList(
				new Rule(InformationPacket.PRIORITY, PacketAttributeRoutingPolicy.LONG_ATTRIBUTE, 3L, "urgent")), "normal"));
		InformationPacket<Message> urgent = textPacket("t", "x");
		urgent.setPriority(3);
		assertEquals("urgent", routedTo(manager, urgent));
		// The packet keeps its default priority, matches no rule and lands in the default channel.
		assertEquals("normal", routedTo(manager, textPacket("t", "y")));
	}

	@Test
	public void rulesReadFromJsonPickTheChannel() throws Exception {
		List<Rule> rules = Arrays.asList(
				new Rule("kind", PacketAttributeRoutingPolicy.STRING_ATTRIBUTE, "alert", "alerts"),
				new Rule("archived", PacketAttributeRoutingPolicy.BOOLEAN_ATTRIBUTE, true, "archive"));
		// The definition is rebuilt from its JSON form, so the routing uses rules that were
		// serialized and parsed.
		RoutingOutputManager<Message> manager = manager(Definition.valueOf(new Definition(rules, "rest").toJSONString()));

		InformationPacket<Message> alert = textPacket("t", "x");
		// The value differs in case from the rule's "alert", yet the packet must still route to
		// "alerts".
		alert.getInformation().setAttribute("kind", "ALERT");
		InformationPacket<Message> archived = textPacket("t", "x");
		archived.getInformation().setAttribute("archived", true);
		assertEquals("alerts", routedTo(manager, alert));
		assertEquals("archive", routedTo(manager, archived));
		// A packet with neither attribute falls through to "rest".
		assertEquals("rest", routedTo(manager, textPacket("t", "x")));
	}
}
