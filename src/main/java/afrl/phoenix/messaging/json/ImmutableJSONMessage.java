package afrl.phoenix.messaging.json;

import afrl.phoenix.core.Data;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * ImmutableJSONMessage is the default data and messaging format implementation 
 * of the JSONMessage interface.  JSONMessages are backed by the json-simple 
 * JSONObject.
 */
public final class ImmutableJSONMessage implements JSONMessage
{
	/**
	 * Written as the first MessagePack string ahead of the JSON text; readMsgPack rejects any
	 * stream whose first string differs.
	 */
	public static final String MESSAGE_PACK_MARKER = "IJM";
	
	/**
	 * Keys of the transport map written by getJsonFieldMap and read back by valueOf(Map); renaming
	 * either breaks decoding of messages already encoded.
	 */
	public static final String CLASS = "CLASS";
	public static final String MESSAGE_BODY = "MESSAGE_BODY";
	
	private final JSONObject doc;
	
	/**
	 * Blank or whitespace-only text is rejected before parsing, and text that parses to an array
	 * or scalar fails in parseObject.
	 */
	public ImmutableJSONMessage(CharSequence jsonDocument) throws ParseException
	{	
		Objects.requireNonNull(jsonDocument, "JSON document string may not be NULL!");
		
		String tempMessage = jsonDocument.toString();
		if(tempMessage.trim().isEmpty())
		{
			throw new IllegalArgumentException("JSON document string may not be EMPTY!");
		}
		
		this.doc = parseObject(tempMessage);
	}
	
	
	/**
	 * Constructs an instance able to read a byte[] containing a UTF-8 string representing a JSON document.
	 * @param message The UTF-8 encoded JSON document.
	 * @throws ParseException if the document cannot be parsed as a JSON object.
	 */
	public ImmutableJSONMessage(byte[] message) throws ParseException
	{
		Objects.requireNonNull(message, "Cannot be initialized with a NULL message!");
		
		// The bytes are always decoded as UTF-8, the same charset getBytes and getCharset use, so
		// the bytes round-trip.
		String tempMessage = new String(message, StandardCharsets.UTF_8);
		if(tempMessage.trim().isEmpty())
		{
			throw new IllegalArgumentException("JSON document string may not be EMPTY!");
		}
		
		this.doc = parseObject(tempMessage);
	}
	
	/**
	 * Parses a JSON document that must be a JSON object.
	 * @param jsonText The JSON document.
	 * @return The parsed JSON object.
	 * @throws ParseException if the document cannot be parsed as a JSON object.
	 */
	private static JSONObject parseObject(String jsonText) throws ParseException
	{
		Object parsed = (new JSONParser()).parse(jsonText);
		// json-simple returns arrays, strings, numbers or null for non-object documents; rejecting
		// them here means doc is always a JSONObject.
		if(!(parsed instanceof JSONObject))
		{
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, parsed);
		}
		return (JSONObject)parsed;
	}
	
	/**
	 * Constructs an instance from an already created JSONObject.
	 * @param jsonDocument The JSONObject document to decorate with messaging support. 
	 */
	public ImmutableJSONMessage(JSONObject jsonDocument)
	{
		Objects.requireNonNull(jsonDocument, "JSON document object may not be NULL!");
		// The object is kept as given, so later changes by the caller show through getText,
		// getDocument, equals and hashCode.
		this.doc = jsonDocument;
	}
	
	@Override
	public String getText()
	{
		return this.doc.toJSONString();
	}
	
	public Charset getCharset()
	{
		return StandardCharsets.UTF_8;
	}

	
	/**
	 * Counts UTF-8 bytes, not characters; for example {"a":"é"} is 10 bytes for 9 characters.
	 */
	public int estimateMemoryFootprintInBytes()
	{
		// Rationale: Since we have not retained a copy of 
		// a message, then we can only estimate the text length.
		return this.doc.toJSONString().getBytes(StandardCharsets.UTF_8).length;
	}
	
	
	@Override
	public JSONObject getDocument()
	{
		// Pass directly through to manage references.
		return doc;
	}

	public byte[] getBytes()
	{
		return this.doc.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
	
	
	public void writeMsgPack(MessagePacker packer)
	{
		try 
		{
			// Order matters: the marker first, then the JSON text, exactly as readMsgPack consumes
			// them.
			packer.packString(MESSAGE_PACK_MARKER);
			packer.packString(this.doc.toJSONString());
		} 
		catch (IOException e)
		{
			// Only the message text of the IOException is carried into the unchecked
			// DataBindingException.
			throw new Data.DataBindingException(e.getMessage());
		}
	}
	
	/**
	 * Given the MessageUnpacker, then this will return a reconstructed ImmutableJSONMessage.
	 * @param  unpacker The MessagePack unpacker, from Message Pack MessageUnpacker type.
	 * @return The unpacked ImmutableJSONMessage
	 * @throws IOException if the data is not an ImmutableJSONMessage or cannot be parsed.
	 */
	public static ImmutableJSONMessage readMsgPack(MessageUnpacker unpacker) throws IOException
	{
		// First check and discard the message pack marker.
		if(unpacker.unpackString().equals(MESSAGE_PACK_MARKER))
		{
			// The second string must parse to a JSON object; a parse failure surfaces as
			// IOException.
			try
			{
				return new ImmutableJSONMessage(unpacker.unpackString());
			}
			catch(ParseException e)
			{
				throw new IOException(e.getMessage());
			}		
		}
		else 
		{
			throw new IOException("Data is not of type Expression");
		}
	}
	
	/**
	 * Unlike getText, this emits the transport form {"CLASS": name, "MESSAGE_BODY": document} that
	 * valueOf decodes.
	 */
	public String toJSONString()
	{
		return JSONValue.toJSONString(this.getJsonFieldMap());
	}
	
	private Map<String, Object> getJsonFieldMap()
	{
		// LinkedHashMap keeps CLASS ahead of MESSAGE_BODY in the written text.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(CLASS, this.getClass().getCanonicalName());
		map.put(MESSAGE_BODY, this.doc);
		
		return map;
	}

	public void writeJSONString(Writer out) throws IOException
	{
		JSONValue.writeJSONString(this.getJsonFieldMap(), out);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((doc == null) ? 0 : doc.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		ImmutableJSONMessage other = (ImmutableJSONMessage) obj;
		if (doc == null)
		{
			if (other.doc != null)
				return false;
		}
		else if (!doc.equals(other.doc))
			return false;
		
		return true;
	}
	
	/**
	 * @param jsonMessageString The transport JSON string holding the class name and message body.
	 * @return The decoded ImmutableJSONMessage
	 * @throws Exception if the string cannot be parsed or names another class.
	 */
	public static ImmutableJSONMessage valueOf(String jsonMessageString) throws Exception
	{
		Objects.requireNonNull(jsonMessageString, "Cannot parse a NULL JSON String into an ImmutableJSONMessage!");
		if(jsonMessageString.isEmpty())
		{
			throw new IllegalArgumentException("Cannot parse an Empty JSON String into an ImmutableJSONMessage!");
		}
		
		JSONParser parser = new JSONParser();
	    // A document whose top level is not an object fails this cast with ClassCastException.
	    Map<String,Object> map = (Map<String,Object>)parser.parse(jsonMessageString, new OrderedJSONContainerFactory());
		
		return valueOf(map);
	}
	
	/**
	 * @param transportJsonMap The transport field map holding the class name and message body.
	 * @return ImmutableJSONMessage
	 * @throws Exception if the map names another class.
	 */
	public static ImmutableJSONMessage valueOf(Map<String, Object> transportJsonMap) throws Exception
	{
		Objects.requireNonNull(transportJsonMap, "Cannot parse a NULL JSON field Map into a ImmutableJSONMessage!");
		if(transportJsonMap.isEmpty())
		{
			throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a ImmutableJSONMessage!");
		}
		
		Object className = transportJsonMap.get(CLASS);
		// A missing CLASS entry yields null, which never equals the canonical name, so it is
		// rejected like a foreign class.
		if(!ImmutableJSONMessage.class.getCanonicalName().equals(className))
		{
			throw new Exception(ImmutableJSONMessage.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
		}
		else
		{
			// MESSAGE_BODY must be a JSON object; its top level is copied into a new JSONObject,
			// so the message does not hold the transport map's own body map.
			JSONObject messageBody = new JSONObject((Map<String, Object>)transportJsonMap.get(MESSAGE_BODY));
			return new ImmutableJSONMessage(messageBody);
		}
	}
}
