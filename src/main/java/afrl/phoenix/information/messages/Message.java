package afrl.phoenix.information.messages;

import afrl.phoenix.core.Data;

/**
 * An Message is some form of information in a representation such that it can used by an automated agent.
 * 
 */
public interface Message extends Data {
}
