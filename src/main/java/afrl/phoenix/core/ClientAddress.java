package afrl.phoenix.core;

import afrl.phoenix.framework.AttributeValueRetriever;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessageInsufficientBufferException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageSizeException;
import org.msgpack.core.MessageTypeException;
import org.msgpack.core.MessageUnpacker;

/**
 * The {@link ClientAddress ClientAddress} is the single addressing information that identifies a PHOENIX process on the network.
 *
 * @see Data
 * @see afrl.phoenix.framework.Client Client
 *
 */
public final class ClientAddress implements Data, AttributeValueRetriever {

	// Common Data Interface Fields
	public static final String MESSAGE_PACK_MARKER = "CA";

	/**
	 * Built when the class is loaded, so if the four-argument constructor ever rejects these
	 * values, class initialization fails and every use of ClientAddress fails with it.
	 */
	public static final ClientAddress UNKNOWN_SOURCE = new ClientAddress("UNKNOWN", "UNKNOWN");

	// JSON Data Fields
	public static final String CLASS = "CLASS";
	public static final String CLIENT_TYPE = "CLIENT_TYPE";
	public static final String ADDRESS = "ADDRESS";
	public static final String CLIENT_CREDENTIALS = "CLIENT_CREDENTIALS";
	public static final String CLIENT_ATTRIBUTES = "CLIENT_ATTRIBUTES";

	// Instance Variables
	private final String clientType;
	private final URI address;
	private final String clientCredentials;
	private final Map<String, String> attributes;

	// Common Derived Fields
	private final int hashcode;
	private final int sizeInBytes;
	/**
	 * Adds the two int fields to the size estimate: (32 / 8) * 2 = 8 bytes.
	 */
	private static final int HASHCODE_AND_SIZEINBYTES_FIELD_SIZE = (Integer.SIZE / Byte.SIZE) * 2;

	/**
	 * Constructs a minimal {@link ClientAddress ClientAddress}.
	 *
	 * @param clientType the type the client on the network. see {@link afrl.phoenix.framework.Client} for details on the values allows for this. The client type must be alphanumeric.
	 * The client type passed in is case sensitive and will not be normalized in any way.
	 * @param address the individual address for the client "webservice" process on the network. An address must be a valid network address (possibly including the port) that allows another client to communicate with this client. It can either be the same
	 * as the the producer's address or it could be a sub-address. See {@link afrl.phoenix.framework.Client} for details on the values allows for this.
	 *
	 * @throws NullPointerException when either {@code clientType} or {@code address} is null
	 * @throws IllegalArgumentException when either {@code clientType} or {@code address} is an empty String (only contains whitespace) or {@code clientType} is not alphanumeric or
	 * {@code address} does not represent a valid URI (see {@link URI#URI(String) URI constructor})
	 *
	 * @see afrl.phoenix.framework.Client
	 */
	public ClientAddress(String clientType, String address) {
		// A String address is trimmed and rejected when blank before URI parsing. Credentials
		// default to "" and the null attribute map becomes an empty map.
		this(clientType, validateStringUri(address), "", null);
	}

	/**
	 * Constructs a minimal {@link ClientAddress ClientAddress}.
	 *
	 * @param clientType the type the client on the network. see {@link afrl.phoenix.framework.Client} for details on the values allows for this. The client type must be alphanumeric.
	 * The client type passed in is case sensitive and will not be normalized in any way.
	 * @param address the individual address for the client "webservice" process on the network. An address must be a valid network address (possibly including the port) that allows another client to communicate with this client. It can either be the same
	 * as the the producer's address or it could be a sub-address. See {@link afrl.phoenix.framework.Client} for details on the values allows for this.
	 *
	 * @throws NullPointerException when either {@code clientType} or {@code address} is null
	 * @throws IllegalArgumentException when {@code clientType} is an empty String (only contains whitespace) or is not alphanumeric
	 *
	 * @see afrl.phoenix.framework.Client
	 */
	public ClientAddress(String clientType, URI address) {
		// A URI address only gets a null check, with no trimming or blank check.
		this(clientType, address, "", null);
	}

	/**
	 * Constructs a minimal {@link ClientAddress ClientAddress}.
	 *
	 * @param clientType the type the client on the network. see {@link afrl.phoenix.framework.Client} for details on the values allows for this. The client type must be alphanumeric.
	 * The client type passed in is case sensitive and will not be normalized in any way.
	 * @param address the individual address for the client "webservice" process on the network. An address must be a valid network address (possibly including the port) that allows another client to communicate with this client. It can either be the same
	 * as the the producer's address or it could be a sub-address. See {@link afrl.phoenix.framework.Client} for details on the values allows for this.
	 * @param clientCredentials the necessary credentials with which to login to the client (if any). Pass in an empty string if there are none.
	 *
	 * @throws NullPointerException when either {@code clientType} or {@code address} or {@code clientCredentials} is null
	 * @throws IllegalArgumentException when either {@code clientType} or {@code address} is an empty String (only contains whitespace) or {@code clientType} is not alphanumeric or
	 * {@code address} does not represent a valid URI (see {@link URI#URI(String) URI constructor})
	 *
	 * @see afrl.phoenix.framework.Client
	 */
	public ClientAddress(String clientType, String address, String clientCredentials) {
		this(clientType, validateStringUri(address), clientCredentials, null);
	}

	/**
	 * Constructs a minimal {@link ClientAddress ClientAddress}.
	 *
	 * @param clientType the type the client on the network. see {@link afrl.phoenix.framework.Client} for details on the values allows for this. The client type must be alphanumeric.
	 * The client type passed in is case sensitive and will not be normalized in any way.
	 * @param address the individual address for the client "webservice" process on the network. An address must be a valid network address (possibly including the port) that allows another client to communicate with this client. It can either be the same
	 * as the the producer's address or it could be a sub-address. See {@link afrl.phoenix.framework.Client} for details on the values allows for this.
	 * @param clientCredentials the necessary credentials with which to login to the client (if any). Pass in an empty string if there are none.
	 *
	 * @throws NullPointerException when either {@code clientType} or {@code address} or {@code clientCredentials} is null
	 * @throws IllegalArgumentException when {@code clientType} is an empty String (only contains whitespace) or is not alphanumeric
	 *
	 * @see afrl.phoenix.framework.Client
	 */
	public ClientAddress(String clientType, URI address, String clientCredentials) {
		this(clientType, address, clientCredentials, null);
	}

	/**
	 * Constructs a full-parameter {@link ClientAddress ClientAddress}.
	 *
	 * @param clientType the type the client on the network. see {@link afrl.phoenix.framework.Client} for details on the values allows for this. The client type must be alphanumeric.
	 * The client type passed in is case sensitive and will not be normalized in any way.
	 * @param address the individual address for the client "webservice" process on the network. An address must be a valid network address (possibly including the port) that allows another client to communicate with this client. It can either be the same
	 * as the the producer's address or it could be a sub-address. See {@link afrl.phoenix.framework.Client} for details on the values allows for this.
	 * @param clientCredentials the necessary credentials with which to login to the client (if any). Pass in an empty string if there are none.
	 * @param clientAttributesAsString a list of properties for the client represented as a semi-colon (";") separated String of key/value pairs. Each key/value pair must be delimited by an equals sign ("=").
	 * The scope of expected properties must be a protocol defined set of properties. Any extraneous properties will be ignored, but they do not cause errors.
	 *
	 * @throws NullPointerException when either {@code clientType} or {@code address} or {@code clientCredentials} is null
	 * @throws IllegalArgumentException when either {@code clientType} or {@code address} is an empty String (only contains whitespace) or {@code clientType} is not alphanumeric
	 *
	 * @see afrl.phoenix.framework.Client
	 */
	public ClientAddress(String clientType, String address, String clientCredentials, String clientAttributesAsString) {
		// parseClientProperties never returns null. Malformed pairs are dropped silently rather
		// than rejected.
		this(clientType, validateStringUri(address), clientCredentials, parseClientProperties(clientAttributesAsString));
	}

	/**
	 * Constructs a full-parameter {@link ClientAddress ClientAddress}.
	 *
	 * @param clientType the type the client on the network. see {@link afrl.phoenix.framework.Client} for details on the values allows for this. The client type must be alphanumeric.
	 * The client type passed in is case sensitive and will not be normalized in any way.
	 * @param address the individual address for the client "webservice" process on the network. An address must be a valid network address (possibly including the port) that allows another client to communicate with this client. It can either be the same
	 * as the the producer's address or it could be a sub-address. See {@link afrl.phoenix.framework.Client} for details on the values allows for this.
	 * @param clientCredentials the necessary credentials with which to login to the client (if any). Pass in an empty string if there are none.
	 * @param clientAttributes a list of properties for the client represented as a map of key/value pairs. The key/value pairs must be of type String.
	 * The scope of expected properties must be a protocol defined set of properties. Any extraneous properties will be ignored, but they do not cause errors.
	 *
	 * @throws NullPointerException when either {@code clientType} or {@code address} or {@code clientCredentials} is null
	 * @throws IllegalArgumentException when {@code clientType} is an empty String (only contains whitespace) or is not alphanumeric
	 *
	 * @see afrl.phoenix.framework.Client
	 */
	public ClientAddress(String clientType, URI address, String clientCredentials, Map<String, String> clientAttributes) {
		// Every argument is validated before any field is derived, so a bad argument throws before
		// the hash or size is computed.
		this.clientType = MetadataConstants.validateType(clientType);
		this.address = Objects.requireNonNull(address, "Cannot be initialized with a NULL client URI!");
		this.clientCredentials = Objects.requireNonNull(clientCredentials, "Cannot be initialized with a NULL client credentials!");
		// A null map and an empty map both end up as the shared empty map, so instances built
		// either way are equal. All entries are checked before anything is copied.
		if ((clientAttributes != null) && (clientAttributes.size() > 0)) {
			for (Entry<String, String> attribute : clientAttributes.entrySet()) {
				MetadataConstants.validateAttributeName(attribute.getKey());
				Objects.requireNonNull(attribute.getValue(), "Cannot be add a NULL Attribute Value!");
			}
			// The private copy keeps later changes to the caller's map from altering equality or
			// the cached hash.
			this.attributes = new HashMap<>();
			this.attributes.putAll(clientAttributes);
		} else {
			this.attributes = Collections.emptyMap();
		}

		// Cached once, which is valid only because every field is final and the attribute map is a
		// private copy or immutable. It must cover the same four fields that equals compares.
		hashcode = Objects.hash(this.clientType, this.address, this.clientCredentials, this.attributes);

		int attributesSize = 0;
		for (Entry<String, String> entry : this.attributes.entrySet()) {
			attributesSize += entry.getKey().length() + entry.getValue().length();
		}
		sizeInBytes = this.clientType.length() + this.address.toString().length() + this.clientCredentials.length() + attributesSize + HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
	}

	/**
	 *
	 * @return the {@link URI} of this client
	 */
	public URI getAddress() {
		return address;
	}

	/**
	 *
	 * @return the credentials for this client, if they are needed
	 */
	public String getClientCredentials() {
		return clientCredentials;
	}

	/**
	 * A stored value is returned only when the default is a String or null. getAttribute("port",
	 * 0) returns 0 even if "port" is stored as "80".
	 */
	@Override
	public <T> T getAttribute(String attributeName, T defaultValue) {
		String attribute = attributes.get(attributeName);
		if ((attribute != null) && ((defaultValue instanceof String) || (defaultValue == null))) {
			return (T) attribute;
		}
		return defaultValue;
	}

	@Override
	public Object getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	/**
	 * Read-only view over the live key set, so callers cannot change the attributes through it.
	 */
	@Override
	public Set<String> listAttributeNames() {
		return Collections.unmodifiableSet(attributes.keySet());
	}

	/**
	 * Returns a fresh copy, so changes by the caller never reach this instance.
	 */
	@Override
	public Map<String, String> exportAttributesMap() {
		return new HashMap<>(attributes);
	}

	@Override
	public int estimateMemoryFootprintInBytes() {
		return sizeInBytes;
	}

	/**
	 *
	 * @return the client type for this {@link ClientAddress}
	 *
	 * @see MetadataConstants
	 */
	public String getType() {
		return this.clientType;
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		final ClientAddress other = (ClientAddress) obj;
		return Objects.equals(other.clientType, this.clientType) && Objects.equals(other.address, this.address) && Objects.equals(other.clientCredentials, this.clientCredentials)
				&& Objects.equals(other.attributes, this.attributes);
	}

	@Override
	public String toString() {

		StringBuilder clientStuff = new StringBuilder();
		clientStuff.append("ClientAddress").append('\n');
		clientStuff.append("Type: ").append(this.clientType).append("    ").append("URI: ").append(this.address).append('\n');
		// Credentials are masked with asterisks. Empty credentials print as blank, so the output
		// still shows whether any are set.
		clientStuff.append("Client Credentials: ").append(this.clientCredentials.isEmpty() ? "" : "********").append('\n');

		clientStuff.append("Client Attributes: ").append('\n');
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			clientStuff.append(entry.getKey());
			clientStuff.append(" = ");
			clientStuff.append(entry.getValue());
			clientStuff.append('\n');
		}
		return clientStuff.toString();
	}

	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(getJsonFieldMap());
	}

	public void writeJSONString(Writer out) throws IOException {
		JSONValue.writeJSONString(getJsonFieldMap(), out);
	}

	private Map<String, Object> getJsonFieldMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		// valueOf(Map) reads this entry back to reject maps written by other types. LinkedHashMap
		// keeps this key order in the JSON output, but parsing does not depend on the order.
		map.put(CLASS, this.getClass().getCanonicalName());
		map.put(ADDRESS, this.address.toString());

		map.put(CLIENT_TYPE, this.clientType);
		map.put(CLIENT_CREDENTIALS, this.clientCredentials);
		// An empty attribute map is written as an empty JSON object, which parses back to an empty
		// map.
		map.put(CLIENT_ATTRIBUTES, this.attributes);
		return map;
	}

	/**
	 * Convenience method for creating a {@link ClientAddress ClientAddress} from a JSON String.
	 *
	 * @param jsonClientAddressString A JSON String serialized representation of a ClientAddress.
	 * @return a ClientAddress parsed from the given JSON String.
	 *
	 * @throws NullPointerException when {@code jsonClientAddressString} is null
	 * @throws IllegalArgumentException when {@code jsonClientAddressString} represents an empty JSON object, an empty JSON String, or does not parse into a {@link ClientAddress ClientAddress}.
	 * @throws Data.DataBindingException when {@code jsonClientAddressString} is invalid JSON or when {@code jsonClientAddressString} does not parse into a {@link ClientAddress ClientAddress}.
	 */
	public static ClientAddress valueOf(String jsonClientAddressString) {

		Objects.requireNonNull(jsonClientAddressString, "Cannot parse a NULL JSON String into a ClientAddress!");
		// Only an exactly empty string is rejected here. A whitespace-only string is passed on to
		// the parser.
		if (jsonClientAddressString.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse an Empty JSON String into a ClientAddress!");
		}

		try {
			JSONParser parser = new JSONParser();
			Map<String, Object> map = (Map<String, Object>) parser.parse(jsonClientAddressString, new OrderedJSONContainerFactory());
			return valueOf(map);
		} catch (ParseException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	/**
	 * Convenience method for creating a {@link ClientAddress ClientAddress} from a JSON field map.
	 * @param jsonMap A JSON field map, probably parsed from a JSON response, which represents a ClientAddress
	 * @return a ClientAddress parsed from the given field map.
	 *
	 * @throws NullPointerException when {@code jsonMap} is null
	 * @throws IllegalArgumentException when {@code jsonMap} represents an empty map
	 * @throws Data.DataBindingException when {@code jsonMap} does not parse into a {@link ClientAddress ClientAddress}.
	 */
	public static ClientAddress valueOf(Map<String, Object> jsonMap) {

		Objects.requireNonNull(jsonMap, "Cannot parse a NULL JSON field Map into a ClientAddress!");
		if (jsonMap.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse an Empty JSON field Map" + "into a ClientAddress!");
		}

		Object className = jsonMap.get(CLASS);
		// The constant is the receiver, so a missing CLASS entry (null) is rejected with a
		// DataBindingException instead of a NullPointerException.
		if (!ClientAddress.class.getCanonicalName().equals(className)) {
			throw new Data.DataBindingException(ClientAddress.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
		}

		try {
			// The address is not trimmed on this path. A missing ADDRESS gives null, and the URI
			// constructor then throws NullPointerException rather than a DataBindingException.
			String address = (String) jsonMap.get(ADDRESS);
			URI uriAddress = new URI(address);

			String clientType = (String) jsonMap.get(CLIENT_TYPE);
			// Missing type or credentials arrive as null and are rejected by the constructor with
			// its own exceptions.
			String clientCredentials = (String) jsonMap.get(CLIENT_CREDENTIALS);

			// A missing CLIENT_ATTRIBUTES entry yields null, which the constructor turns into an
			// empty map.
			Map<String, String> clientProperties = (Map<String, String>) jsonMap.get(CLIENT_ATTRIBUTES);

			return new ClientAddress(clientType, uriAddress, clientCredentials, clientProperties);

		} catch (URISyntaxException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	private static URI validateStringUri(String uri) {
		Objects.requireNonNull(uri, "Cannot be initialized with a NULL address!");
		String address = uri.trim();
		if (address.isEmpty()) {
			throw new IllegalArgumentException("Cannot be initialized with a blank address!");
		}
		try {
			return new URI(address);
		} catch (URISyntaxException e) {
			// Wrapped so a bad String address surfaces as IllegalArgumentException, as the
			// constructors document.
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Keys and values are not trimmed. For example, "a=1; b=2;c;d=3=4;e=" yields {a=1, " b"=2}:
	 * "c", "d=3=4" and "e=" do not split into exactly two parts. A null or empty string yields an
	 * empty map.
	 */
	private static Map<String, String> parseClientProperties(String clientProperties) {
		Map<String, String> tempProperties = new HashMap<String, String>();
		if ((clientProperties != null) && !clientProperties.isEmpty()) {
			String[] pairs = clientProperties.trim().split(";");
			for (String pair : pairs) {
				String[] split = pair.split("=");
				if (split.length == 2) {
					tempProperties.put(split[0], split[1]);
				}
			}
		}
		return tempProperties;
	}

	@Override
	public byte[] getBytes() {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final MessagePacker packer = MessagePack.newDefaultPacker(out);
			writeMsgPack(packer);
			// Closing flushes the packer's buffer into the stream and must happen before
			// toByteArray, or the returned bytes may be incomplete.
			packer.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new Data.DataBindingException("Error occurred serializing ClientAddress: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Generates a Phoenix ClientAddress from serialized ClientAddress data
	 *
	 * @param msgpackClientAddressBytes A binary representation of a ClientAddress. Typically, a byte array can be transmitted through a {@link afrl.phoenix.framework.Transport Transport}.
	 *
	 * @return a new ClientAddress
	 *
	 * @throws NullPointerException when {@code msgpackClientAddressBytes} is null
	 * @throws IllegalArgumentException when {@code msgpackClientAddressBytes} is empty
	 */
	public static ClientAddress valueOf(byte[] msgpackClientAddressBytes) {

		Objects.requireNonNull(msgpackClientAddressBytes, "Cannot parse a NULL byte array into an InformationPacket!");
		if (msgpackClientAddressBytes.length == 0) {
			throw new IllegalArgumentException("Cannot parse an Empty byte array into an InformationPacket!");
		}

		// Decodes a single record from the start of the array. Any bytes after it are not read.
		return readMsgPack(MessagePack.newDefaultUnpacker(msgpackClientAddressBytes));
	}

	@Override
	public void writeMsgPack(MessagePacker packer) {
		try {
			// The write order is the wire format, and readMsgPack must read in exactly this order:
			// marker, type, address, credentials, map header, then key/value pairs.
			packer.packString(MESSAGE_PACK_MARKER);
			packer.packString(clientType);
			packer.packString(address.toString());
			packer.packString(clientCredentials);

			// The header count must equal the number of pairs that follow, or the reader consumes
			// the wrong values.
			packer.packMapHeader(attributes.size());
			for (Entry<String, String> entry : attributes.entrySet()) {
				packer.packString(entry.getKey());
				packer.packString(entry.getValue());
			}
		} catch (IOException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	public static ClientAddress readMsgPack(MessageUnpacker unpacker) {
		try {
			// If the first string is not the marker, control falls through to the final throw. If
			// the first value is not a string, the unpacker's type exception is wrapped instead.
			if (unpacker.unpackString().equals(MESSAGE_PACK_MARKER)) {

				String type = unpacker.unpackString();
				String address = unpacker.unpackString();
				String credentials = unpacker.unpackString();

				int header = unpacker.unpackMapHeader();
				Map<String, String> attributes = new HashMap<>();
				for (int i = 0; i < header; i++) {
					// Java evaluates arguments left to right, so the key is read before its value.
					// A repeated key keeps the last value.
					attributes.put(unpacker.unpackString(), unpacker.unpackString());
				}

				// URI.create throws IllegalArgumentException on bad syntax, and constructor
				// validation errors also escape without being wrapped as DataBindingException.
				return new ClientAddress(type, URI.create(address), credentials, attributes);
			}
		} catch (MessageInsufficientBufferException | EOFException e) {
			throw new Data.DataBindingException("Reached end of file during parsing");
		} catch (MessageTypeException | MessageSizeException | IOException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
		throw new Data.DataBindingException("Data is not of type ClientAddress");
	}

	public static Builder builder(String clientType, String address) {
		return new Builder(clientType, address);
	}

	public static Builder builder(String clientType, URI address) {
		return new Builder(clientType, address);
	}

	/**
	 * Mutable and unvalidated until build(), apart from a String address, which is checked
	 * immediately.
	 */
	public static final class Builder {

		private String clientType;
		private URI address;
		/**
		 * Defaults to "" because the constructor rejects null credentials.
		 */
		private String clientCredentials = "";

		private Map<String, String> clientAttributes = new HashMap<>();

		private Builder(String clientType, String address) {
			// A blank or unparsable String address fails at builder(), while the client type is
			// not checked until build().
			setClientType(clientType).setAddress(validateStringUri(address));
		}

		private Builder(String clientType, URI address) {
			setClientType(clientType).setAddress(address);
		}

		public String getClientType() {
			return clientType;
		}

		public Builder setClientType(String clientType) {
			this.clientType = clientType;
			return this;
		}

		public URI getAddress() {
			return address;
		}

		public Builder setAddress(URI address) {
			this.address = address;
			return this;
		}

		public String getClientCredentials() {
			return clientCredentials;
		}

		public Builder setClientCredentials(String clientCredentials) {
			this.clientCredentials = clientCredentials;
			return this;
		}

		/**
		 * Returns the live map, so changes to it affect the next build().
		 */
		public Map<String, String> getClientAttributes() {
			return clientAttributes;
		}

		public Builder addClientAttribute(String attributeName, String attributeValue) {
			clientAttributes.put(attributeName, attributeValue);
			return this;
		}

		/**
		 * Stores the caller's map itself. Later addClientAttribute calls write into that map and
		 * fail if it is null or unmodifiable.
		 */
		public Builder setClientAttributes(Map<String, String> clientAttributes) {
			this.clientAttributes = clientAttributes;
			return this;
		}

		public ClientAddress build() {
			// The constructor copies the attributes, so the builder can be changed and reused
			// without affecting instances already built.
			return new ClientAddress(clientType, address, clientCredentials, clientAttributes);
		}
	}

}
