package afrl.phoenix.messaging.json;

import afrl.phoenix.information.messages.TextMessage;

import org.json.simple.JSONObject;

/**
 * JSONMessage is a generic data and messaging format interface that layers
 * specific JSON (JavaScript Object Notation) serialization and messaging 
 * aspects onto the base {@link TextMessage} interface.  Due to the nature JSON, there 
 * are currently no message type generification or templates available.
 * <br/><br/>
 * NOTE:  There are two serialization aspects with any JSON encoded document.  The 
 * first is the actual JSON encoding aspect needed to permit serialization and 
 * deserialization of the message using a convenient, 
 * human-readable standard format.  The second is actual contents of the JSON 
 * document and what information that it is trying to convey to a system.  Due to
 * the latter, and lack of recognizable message type information within a JSON
 * encoded message barring the use of a structural schema, the JSONMessage semantics 
 * leave the reconstruction of a given message type up to the user.
 */
public interface JSONMessage extends TextMessage
{
	/**
	 * Return the actual JSONObject document encoded within this
	 * document.
	 * @return The JSONObject document of this JSONMessage.
	 */
	public JSONObject getDocument();
}
