/*
 * Checks that a composite transform made of message and packet logging, SHA-256 message hashing
 * and a no-op step passes every packet through and leaves each one tagged with its message hash.
 * Two text packets go in through the shared transform helper with a default config, and their hash
 * attributes are compared with fixed hex digests.
 */
package afrl.phoenix.services.transformation;

import static afrl.phoenix.TestSupport.textPacket;
import static afrl.phoenix.TestSupport.transform;
import static org.junit.Assert.assertEquals;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.ServiceConfig;

import java.util.List;

import org.junit.Test;

/**
 * Job 10: packets pass a transform service, hashed and logged.
 */
public class TransformServiceTest {

	@Test
	@SuppressWarnings("unchecked")
	public void packetsPassHashedAndLogged() throws Exception {
		// The hashing step sits between the two logging steps, so the packet-level log sees the
		// hash attribute that the hashing step has added.
		List<InformationPacket<Message>> out = transform(new CompositeTransformLogic<Message>(
				new LoggingLogic<>("log", LoggingLogic.Log.MESSAGE), new SHA256MessageHashingTransform<>(),
				new NoOpTransformLogic<>("noop"), new LoggingLogic<>("log", LoggingLogic.Log.PACKET)),
				new ServiceConfig.Builder().build(), textPacket("t", "abc"), textPacket("t", "hello"));
		// Both packets must come out, so no step in the chain drops anything.
		assertEquals(2, out.size());
		// Output order follows input order, so index 0 holds the digest of the text "abc" and
		// index 1 the digest of "hello"; the empty default makes a missing attribute fail the
		// comparison rather than throw.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				out.get(0).getAttribute(SHA256MessageHashingTransform.MESSAGE_HASH, ""));
		assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824",
				out.get(1).getAttribute(SHA256MessageHashingTransform.MESSAGE_HASH, ""));
	}
}
