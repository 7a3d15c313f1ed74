/*
 * Checks JSONExtractorLogic, which reads a JSON configuration of nodes and sets one packet
 * attribute per node from a JSON path into the message. Each test builds the configuration from
 * node strings and runs packets through TestSupport.transform. It then reads the attributes back
 * with defaults, so an attribute that was never set shows up as its default value.
 */
package afrl.phoenix.messaging.json;

import static afrl.phoenix.TestSupport.packet;
import static afrl.phoenix.TestSupport.transform;
import static org.junit.Assert.assertEquals;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.StringMessage;
import afrl.phoenix.services.ServiceConfig;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import java.util.List;

import org.junit.Test;

/**
 * Job 12: typed attributes taken from JSON messages.
 */
public class JSONExtractorLogicTest {

	/**
	 * Builds one node object in which every field is a JSON string; REQUIRED is always "false", so
	 * no node here makes a missing value an error by itself.
	 */
	private static String node(String name, String expression, String action, String type) {
		return "{\"ATTRIBUTE_NAME\":\"" + name + "\",\"EXPRESSION\":\"" + expression + "\",\"ACTION\":\"" + action
				+ "\",\"VALUE_TYPE\":\"" + type + "\",\"REQUIRED\":\"false\"}";
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void typedAttributesAreExtracted() throws Exception {
		// EXTRACT nodes copy the value at the path, converted to VALUE_TYPE; the FLAG node sets a
		// boolean telling whether the path is present.
		String configuration = "{\"nodes\":[" + node("city", "$.city", "EXTRACT", "STRING") + ","
				+ node("count", "$.count", "EXTRACT", "LONG") + "," + node("temp", "$.reading.temp", "EXTRACT", "DOUBLE")
				+ "," + node("hot", "$.hot", "EXTRACT", "BOOLEAN") + "," + node("alert", "$.alert", "FLAG", "STRING")
				+ "]}";
		InformationPacket<Message> json = packet("t", "application/json",
				new StringMessage("{\"city\":\"Rome\",\"count\":3,\"reading\":{\"temp\":-4},\"hot\":true,\"alert\":{}}"));
		// Same kind of JSON body but a text/plain MIME type; the test expects no attributes on it,
		// so extraction depends on the MIME type and not on the content.
		InformationPacket<Message> text = packet("t", "text/plain", new StringMessage("{\"city\":\"Rome\"}"));

		// Raw cast because the logic is typed on StringMessage while transform takes logic over
		// Message.
		TransformServiceLogic<Message, Message> logic = (TransformServiceLogic) new JSONExtractorLogic<StringMessage>(configuration);
		List<InformationPacket<Message>> out = transform(logic, new ServiceConfig.Builder().build(), json, text);

		assertEquals("Rome", out.get(0).getAttribute("city", ""));
		// The JSON number 3 comes back as a Long, and -4 under reading.temp as the Double -4.0,
		// since each node names its own value type.
		assertEquals(Long.valueOf(3), out.get(0).getAttribute("count", 0L));
		assertEquals(Double.valueOf(-4), out.get(0).getAttribute("temp", 0.0));
		assertEquals(Boolean.TRUE, out.get(0).getAttribute("hot", false));
		// alert holds an empty object, yet the FLAG is true: the flag tests presence, not content.
		assertEquals(Boolean.TRUE, out.get(0).getAttribute("alert", false));
		assertEquals("", out.get(1).getAttribute("city", ""));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void missingAndInvalidValuesLeaveTheOtherAttributes() throws Exception {
		// Node c gains a VALUE_PATTERN_NAME by replacing the closing brace of its object, which
		// works because each node string holds exactly one "}"; the pattern "code" is defined
		// under namedPatterns.
		String nodes = "\"nodes\":[" + node("a", "$.a", "EXTRACT", "STRING") + "," + node("b", "$.b", "EXTRACT", "LONG")
				+ "," + node("c", "$.c", "EXTRACT", "STRING").replace("}", ",\"VALUE_PATTERN_NAME\":\"code\"}") + ","
				+ node("d", "$.d", "EXTRACT", "LONG") + "," + node("e", "$.e.level", "FLAG", "STRING") + "]";
		String configuration = "{" + nodes + ",\"namedPatterns\":[{\"patternName\":\"code\",\"pattern\":\"[A-Z]+\"}]}";
		TransformServiceLogic<Message, Message> logic = (TransformServiceLogic) new JSONExtractorLogic<StringMessage>(configuration);
		InformationPacket<Message> packet = transform(logic, new ServiceConfig.Builder().build(),
				packet("t", "application/json", new StringMessage("{\"c\":\"lower\",\"d\":7}"))).get(0);
		// "lower" does not match [A-Z]+, so c stays unset, while d is still read as 7; e is a FLAG
		// on the missing path $.e.level, so it is false.
		assertEquals("", packet.getAttribute("c", ""));
		assertEquals(Long.valueOf(7), packet.getAttribute("d", 0L));
		assertEquals(Boolean.FALSE, packet.getAttribute("e", true));

		// With a schema test on $.a, a message lacking a is expected to be passed on with no
		// attributes at all: d stays unset even though the message holds it.
		String tested = "{" + nodes + ",\"schemaTests\":[\"$.a\"]}";
		logic = (TransformServiceLogic) new JSONExtractorLogic<StringMessage>(tested);
		packet = transform(logic, new ServiceConfig.Builder().build(),
				packet("t", "application/json", new StringMessage("{\"d\":7}"))).get(0);
		assertEquals(Long.valueOf(0), packet.getAttribute("d", 0L));
	}
}
