package afrl.phoenix.core;

import afrl.phoenix.framework.AttributeValueRetriever;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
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
 * An {@link Expression Expression} provides a way to do an advanced query (over what simple subscription topics would provide) without name collisions. For example, a placeholder expression type is
 * {@link MetadataConstants#XPATH_1_0} for querying data-centric messages. When an Expression is passed through as part of a subscription, the client can discover if it can handle this expression type. If the client
 * cannot process this type of expression, it will throw an exception at that point.
 * <p>
 * The {@link Expression Expression} is comprised of an {@code expressionType}, which identifies the type of expressions to avoid naming collisions, and the {@code expression}, which is the expression the client
 * will attempt to match. If expression types are more rigorously defined in the future, attributes are provides so that implementers can provide additional details to clients using their expression.
 *
 * @see Data
 *
 */
public final class Expression implements Data, AttributeValueRetriever {

	// Common Data Interface Fields
	public static final String MESSAGE_PACK_MARKER = "EXP";
	// JSON Data Fields
	public static final String CLASS = "CLASS";
	public static final String EXPRESSION_TYPE = "EXPRESSION_TYPE";
	public static final String EXPRESSION = "EXPRESSION";
	public static final String EXPRESSION_ATTRIBUTES = "EXPRESSION_ATTRIBUTES";

	// Instance Variables
	private final String expressionType;
	private final String expression;
	private final Map<String, String> attributes;

	// Common Derived Fields
	private final int hashcode;
	private final int sizeInBytes;
	/**
	 * Adds the two int fields to the size estimate: (32 / 8) * 2 = 8 bytes.
	 */
	private static final int HASHCODE_AND_SIZEINBYTES_FIELD_SIZE = (Integer.SIZE / Byte.SIZE) * 2;
	
	/**
	 * Constructs a minimal {@link Expression Expression}.
	 *
	 * @param expressionType the expression type (from {@link MetadataConstants MetadataConstants}) used to create the expression pattern. Expression types are case-sensitive.
	 * @param expression the expression to be used
	 *
	 * @throws NullPointerException when any argument is null
	 * @throws IllegalArgumentException when any argument is an empty String (only contains whitespace)
	 */
	public Expression(String expressionType, String expression) {
		// The null attribute map becomes the shared empty map.
		this(expressionType, expression, null);
	}

	/**
	 * Constructs a full-parameter {@link Expression Expression}.
	 *
	 * @param expressionType the expression type (from {@link MetadataConstants MetadataConstants}) used to create the expression pattern. Expression types are case-sensitive.
	 * @param expression the expression to be used
	 * @param attributes the map of attributes for this {@link Expression Expression}; may be null.
	 *
	 * @throws NullPointerException when {@code expressionType}, {@code expression}, an attribute name or an attribute value is null
	 * @throws IllegalArgumentException when {@code expressionType} or {@code expression} is an empty String (only contains whitespace) or an attribute name is empty
	 *
	 * @see MetadataConstants
	 * @see MetadataConstants#validateType(String)
	 */
	public Expression(String expressionType, String expression, Map<String, String> attributes) {

		this.expressionType = MetadataConstants.validateType(expressionType);

		Objects.requireNonNull(expression, "Cannot be initialized with a NULL Expression!");
		// The trimmed form is stored and hashed, so expressions " /a " and "/a" of the same type
		// and attributes are equal.
		String tempExpression = expression.trim();
		if (tempExpression.isEmpty()) {
			throw new IllegalArgumentException("Cannot be initialized with a blank Expression!");
		}
		this.expression = tempExpression;

		// Names are only checked for null and exact emptiness, so a whitespace-only name such as "
		// " is accepted. All entries are checked before the map is copied.
		if ((attributes != null) && (attributes.size() > 0)) {
			for (Entry<String, String> attribute : attributes.entrySet()) {
				Objects.requireNonNull(attribute.getKey(), "Cannot add a NULL Attribute Name!");
				if (attribute.getKey().isEmpty()) {
					throw new IllegalArgumentException("Cannot add a blank Attribute Name!");
				}
				Objects.requireNonNull(attribute.getValue(), "Cannot be add a NULL Attribute Value!");
			}
			// The private copy keeps later changes to the caller's map from altering equality or
			// the cached hash.
			this.attributes = new HashMap<>();
			this.attributes.putAll(attributes);
		} else {
			this.attributes = Collections.emptyMap();
		}

		// Cached once, which is valid because the fields are final and the map is a private copy
		// or immutable. It must cover the same fields that equals compares.
		hashcode = Objects.hash(this.expressionType, this.expression, this.attributes);

		int attributesSize = 0;
		for (Entry<String, String> entry : this.attributes.entrySet()) {
			attributesSize += entry.getKey().length() + entry.getValue().length();
		}
		// Counts characters, not encoded bytes. For example, a 5-character type, expression "/a/b"
		// (4) and {k=v} (2) give 5 + 4 + 2 + 8 = 19.
		sizeInBytes = this.expressionType.length() + this.expression.length() + attributesSize + HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
	}

	/**
	 *
	 * @return the expression type (from {@link MetadataConstants MetadataConstants}) used to create the expression pattern. Expression types are case sensitive.
	 */
	public String getExpressionType() {
		return this.expressionType;
	}

	/**
	 *
	 * @return the expression for this {@link Expression Expression}
	 */
	public String getExpression() {
		return this.expression;
	}

	@Override
	public Set<String> listAttributeNames() {
		return Collections.unmodifiableSet(attributes.keySet());
	}

	/**
	 * Retrieves the value associated with an attribute, and returns the value if the provided default is null or of type String. This allows for an easy way to retrieve String attributes. See
	 * {@link MetadataConstants} for the protocol defined standard metadata attributes. If the defaultValue is non-null or non-String, then {@code defaultValue} will be returned if the value cannot be determined.
	 *
	 * @param attributeName the name of the attribute whose value is being retrieved
	 * @param defaultValue the default value to be returned if the attribute does not exist or it is not of type String
	 *
	 * @return the value or {@code defaultValue} if the attribute does not exist or it is not of type String
	 *
	 * @see AttributeValueRetriever#listAttributeNames()
	 * @see MetadataConstants
	 */
	@Override
	public <T> T getAttribute(String attributeName, T defaultValue) {
		String attribute = attributes.get(attributeName);
		// A stored value is returned only when the default is a String or null. Any other default
		// is returned even when the attribute exists.
		if ((attribute != null) && ((defaultValue instanceof String) || (defaultValue == null))) {
			return (T) attribute;
		}
		return defaultValue;
	}

	/**
	 * Retrieves the value associated with an attribute.
	 *
	 * @param attributeName the name of the attribute whose value is being retrieved
	 *
	 * @return the value or {@code null} if the attribute does not exist
	 *
	 * @see AttributeValueRetriever#listAttributeNames()
	 * @see MetadataConstants
	 */
	@Override
	public Object getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	/**
	 * Returns a fresh copy, so changes by the caller never reach this instance.
	 */
	@Override
	public Map<String, String> exportAttributesMap() {
		return new HashMap<>(attributes);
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
		final Expression other = (Expression) obj;
		return Objects.equals(other.expressionType, this.expressionType) && Objects.equals(other.expression, this.expression) && Objects.equals(other.attributes, this.attributes);
	}

	@Override
	public String toString() {

		StringBuilder expressionStuff = new StringBuilder();
		expressionStuff.append("Expression").append('\n');
		expressionStuff.append("Type: ").append(this.expressionType).append("  Expression: ").append(this.expression).append('\n');
		expressionStuff.append("Expression Attributes: ").append('\n');
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			expressionStuff.append(entry.getKey());
			expressionStuff.append(" = ");
			expressionStuff.append(entry.getValue());
			expressionStuff.append('\n');
		}
		return expressionStuff.toString();
	}

	@Override
	public int estimateMemoryFootprintInBytes() {
		return this.sizeInBytes;
	}

	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(getJsonFieldMap());
	}

	public void writeJSONString(Writer out) throws IOException {
		JSONValue.writeJSONString(getJsonFieldMap(), out);
	}

	private Map<String, Object> getJsonFieldMap() {
		// LinkedHashMap keeps CLASS first in the output. valueOf(Map) reads CLASS back to reject
		// other types, without relying on key order.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(CLASS, this.getClass().getCanonicalName());
		map.put(EXPRESSION_TYPE, this.expressionType);
		map.put(EXPRESSION, this.expression);
		map.put(EXPRESSION_ATTRIBUTES, this.attributes);
		return map;
	}

	/**
	 * Convenience method for creating a {@link Expression Expression} from a JSON String.
	 *
	 * @param jsonExpressionString A JSON String serialized representation of a Expression.
	 * @return an Expression parsed from the given JSON String.
	 *
	 * @throws NullPointerException when {@code jsonExpressionString} is null
	 * @throws IllegalArgumentException when {@code jsonExpressionString} represents an empty JSON String or does not parse into a {@link Expression Expression}.
	 * @throws Data.DataBindingException when {@code jsonExpressionString} is invalid JSON or when {@code jsonExpressionString} does not parse into a {@link Expression Expression}.
	 */
	public static Expression valueOf(String jsonExpressionString) {

		Objects.requireNonNull(jsonExpressionString, "Cannot parse a NULL JSON String into a Expression!");
		// Unlike ClientAddress, a whitespace-only string is rejected here with
		// IllegalArgumentException before parsing.
		if (jsonExpressionString.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot parse an Empty JSON String into a Expression!");
		}

		try {
			JSONParser parser = new JSONParser();
			Map<String, Object> map = (Map<String, Object>) parser.parse(jsonExpressionString, new OrderedJSONContainerFactory());
			return valueOf(map);
		} catch (ParseException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	/**
	 * Convenience method for creating a {@link Expression Expression} from a JSON field map.
	 * @param jsonMap A JSON field map, probably parsed from a JSON response, which represents a Expression
	 * @return an Expression parsed from the given field map.
	 *
	 * @throws NullPointerException when {@code jsonMap} is null
	 * @throws IllegalArgumentException when {@code jsonMap} represents an empty map
	 * @throws Data.DataBindingException when {@code jsonMap} does not parse into a {@link Expression Expression}.
	 */
	public static Expression valueOf(Map<String, Object> jsonMap) {

		Objects.requireNonNull(jsonMap, "Cannot parse a NULL JSON field Map into a Expression!");
		if (jsonMap.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse an Empty JSON field Map" + "into a Expression!");
		}

		Object className = jsonMap.get(CLASS);
		// The constant is the receiver, so a missing CLASS entry is rejected with a
		// DataBindingException rather than a NullPointerException.
		if (!Expression.class.getCanonicalName().equals(className)) {
			throw new Data.DataBindingException(Expression.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
		}

		// Missing fields arrive as null and are rejected by the constructor. The expression is
		// trimmed again there.
		final String expressionType = (String) jsonMap.get(EXPRESSION_TYPE);
		final String expression = (String) jsonMap.get(EXPRESSION);
		final Map<String, String> attributes = (Map<String, String>) jsonMap.get(EXPRESSION_ATTRIBUTES);
		return new Expression(expressionType, expression, attributes);
	}

	@Override
	public byte[] getBytes() {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final MessagePacker packer = MessagePack.newDefaultPacker(out);
			writeMsgPack(packer);
			packer.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new Data.DataBindingException("Error occurred serializing Expression: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Generates a Phoenix Expression from serialized Expression data
	 *
	 * @param msgpackExpressionBytes A binary representation of a Expression. Typically, a byte array can be transmitted through a {@link afrl.phoenix.framework.Transport Transport}.
	 *
	 * @return a new Expression
	 *
	 * @throws NullPointerException when {@code msgpackExpressionBytes} is null
	 * @throws IllegalArgumentException when {@code msgpackExpressionBytes} is empty
	 */
	public static Expression valueOf(byte[] msgpackExpressionBytes) {

		Objects.requireNonNull(msgpackExpressionBytes, "Cannot parse a NULL byte array into an Expression!");
		if (msgpackExpressionBytes.length == 0) {
			throw new IllegalArgumentException("Cannot parse an Empty byte array into an Expression!");
		}

		return readMsgPack(MessagePack.newDefaultUnpacker(msgpackExpressionBytes));
	}

	@Override
	public void writeMsgPack(MessagePacker packer) {
		try {
			// The write order is the wire format, and readMsgPack must read in exactly this order:
			// marker, type, expression, map header, then key/value pairs.
			packer.packString(MESSAGE_PACK_MARKER);
			packer.packString(expressionType);
			packer.packString(expression);

			// The header count must equal the number of pairs that follow.
			packer.packMapHeader(attributes.size());
			for (Entry<String, String> entry : attributes.entrySet()) {
				packer.packString(entry.getKey());
				packer.packString(entry.getValue());
			}
		} catch (IOException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	public static Expression readMsgPack(MessageUnpacker unpacker) {
		try {
			// The marker differs from ClientAddress's, so a ClientAddress record reaches the final
			// throw here instead of being misread.
			if (unpacker.unpackString().equals(MESSAGE_PACK_MARKER)) {

				String type = unpacker.unpackString();
				String expression = unpacker.unpackString();

				int header = unpacker.unpackMapHeader();
				Map<String, String> attributes = new HashMap<>();
				for (int i = 0; i < header; i++) {
					// Arguments are evaluated left to right, so the key is read before its value.
					// A repeated key keeps the last value.
					attributes.put(unpacker.unpackString(), unpacker.unpackString());
				}

				// The constructor revalidates decoded values. Its NullPointerException or
				// IllegalArgumentException escapes without being wrapped as DataBindingException.
				return new Expression(type, expression, attributes);
			}
		} catch (MessageInsufficientBufferException | EOFException e) {
			throw new Data.DataBindingException("Reached end of file during parsing");
		} catch (MessageTypeException | MessageSizeException | IOException e) {
			throw new Data.DataBindingException(e.getMessage());
		}
		throw new Data.DataBindingException("Data is not of type Expression");
	}

	public static Builder builder(String expressionType, String expression) {
		return new Builder(expressionType, expression);
	}

	/**
	 * Mutable and unvalidated. Every check happens only in build().
	 */
	public static final class Builder {

		private String expressionType;
		private String expression;
		private Map<String, String> attributes = new HashMap<>();

		private Builder(String expressionType, String expression) {
			setExpressionType(expressionType).setExpression(expression);
		}

		public String getExpressionType() {
			return expressionType;
		}

		public Builder setExpressionType(String expressionType) {
			this.expressionType = expressionType;
			return this;
		}

		public String getExpression() {
			return expression;
		}

		public Builder setExpression(String expression) {
			this.expression = expression;
			return this;
		}

		/**
		 * Returns the live map, so changes to it affect the next build().
		 */
		public Map<String, String> getAttributes() {
			return attributes;
		}

		public Builder addAttribute(String attributeName, String attributeValue) {
			attributes.put(attributeName, attributeValue);
			return this;
		}

		/**
		 * Stores the caller's map itself. Later addAttribute calls write into that map and fail if
		 * it is null or unmodifiable.
		 */
		public Builder setAttributes(Map<String, String> attributes) {
			this.attributes = attributes;
			return this;
		}

		public Expression build() {
			// The constructor copies the attributes, so the builder can be reused without
			// affecting instances already built.
			return new Expression(expressionType, expression, attributes);
		}
	}

}
