/*
 * Adds on/off control of logging and an identity to a logic that keeps its message type.
 */
package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.Entity;
import afrl.phoenix.information.messages.Message;

public interface LoggingLogicMBean<M extends Message> extends TransformServiceLogic<M, M>, Entity {
    void setLoggingEnabled(boolean enable);
    boolean isLoggingEnabled();
}
