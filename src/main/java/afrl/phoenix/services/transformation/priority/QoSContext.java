package afrl.phoenix.services.transformation.priority;

/**
 * <p>Interface for defining a mechanism to store QoS context-specific information about a particular {@link InformationPacket}.</p>
 * <p>The details about the implementation, content, and methods in this class are intentionally undeclared to avoid
 * binding the implementation of different QoS context implementations to a particular service.</p>
 */
public interface QoSContext {
}
