package afrl.phoenix.information;

import afrl.phoenix.core.Data;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.util.Base64;
import afrl.phoenix.util.OrderedJSONContainerFactory;
import afrl.phoenix.util.TerminationTimeHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessageInsufficientBufferException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageSizeException;
import org.msgpack.core.MessageTypeException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ValueType;

/**
 * Basic information Object encapsulating an information Message with metadata.
 *
 * @param <M> The specific type of Message carried in the information.
 */
public final class BasicInformation<M extends Message> implements Information<M> {

    /** Fixed type marker to identify this class in BinaryMsgPack. */
    public static final String MESSAGE_PACK_MARKER = "BIM";

    /** Fixed field names for writing to a JSON-formatted String. */
    public static final String  CLASS                     = "CLASS",
            UID                       = "UID",
            TOPIC                     = "TOPIC",
            MIME                      = "MIME",
            MESSAGE_FORMAT            = "MESSAGE_FORMAT",
            MESSAGE_CLASS_NAME        = "MESSAGE_CLASS_NAME",
			MESSAGE                   = "MESSAGE",
			MESSAGE_DATE              = "MESSAGE_DATE",
			MESSAGE_DATE_MILLISECONDS = "MESSAGE_DATE_MILLISECONDS",
            ATTRIBUTES                = "ATTRIBUTES",
            MESSAGE_SIZE              = "MESSAGE_SIZE";

	/** Reserved metadata Attribute names that refer to the corresponding data instance fields. */
	public static final Collection<String> RESERVED_ATTRIBUTES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(UID, TOPIC, MIME, MESSAGE_FORMAT, MESSAGE_SIZE)));

    /** Reference to an Empty byte array. */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];



	/** The validated central topic of the information. */
	private final String topic;

	/** The validated content-type of the information. */
	private final String mime;

	/** The validated format of the information. */
	private final String messageFormat;

	/** The information Message body, never null. */
	private final M message;

	/** Internal map of custom Attributes attached to this information. */
	private final Map<String, Object> attributes;



	/** Unique identifying object associated with this information. */
	private UUID uid;

	/** Lazily cached String form of the unique identifier. */
	private String uidString;

	/** The time of the original measurement or event occurrence in milliseconds. */
	private final long messageDate;



	/**
	 * Basic constructor.
	 *
	 * @param uid
	 * unique identifier for this information.
	 *
	 * @param topic
	 * central data topic description of the information payload.
	 *
	 * @param mime
	 * content-type of the information.
	 *
	 * @param messageFormat
	 * semantic format of the data, e.g., JPEG2000, NITF, JPEG, etc.
	 *
	 * @param message
	 * non-null message of the information.
	 *
	 * @param messageDate
	 * message date in milliseconds, or null to use the current time.
	 *
	 * @param additionalMetadataAttributes
	 * Custom metadata Attributes as a map which will be copied into a new internal map.
	 */
	private BasicInformation(
			final UUID uid,
			final String topic,
			final String mime,
			final String messageFormat,
			final M message,
			final Long messageDate,
			final Map<String, Object> additionalMetadataAttributes) {
		// Initialize the UUID.
		this.uid = Objects.requireNonNull(uid, "Cannot be initialized with a NULL UID!");

		// Validate the String attributes.
		this.topic = MetadataConstants.validateTopic(topic);
		// The stored values are whatever the validators return, not the raw arguments.
		this.mime = MetadataConstants.Mime.validate(mime);
		this.messageFormat = MetadataConstants.Format.validate(messageFormat);

		// Initialize the 'required' content of BasicInformation.
		this.message = Objects.requireNonNull(message, "Cannot be initialized with a NULL message!");

		// Use the current time if no date was provided.
		this.messageDate = (messageDate == null) ? System.currentTimeMillis() : messageDate;

		// Initialize the Attributes with a safe copy of the map.
		this.attributes = new HashMap<>();
		// The caller's map is copied, so later changes to a Builder's map do not reach this
		// instance. Values go in unchecked here.
		this.attributes.putAll(additionalMetadataAttributes);
	}



	@Override
	public M getMessage() {
		return message;
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public String getID() {
        // The String form is cached lazily without synchronization. Racing threads each compute an
        // equal string, so the value seen is the same either way.
        if (uidString == null) {
            this.uidString = uid.toString();
        }

		return uidString;
	}

	@Override
	public UUID getUUID() {
		return uid;
	}

	@Override
	public String getMIME() {
		return mime;
	}

	@Override
	public String getMessageFormat() {
		return messageFormat;
	}

	@Override
	public long getMessageDateMillis() {
		return messageDate;
	}

	@Override
	public String getMessageDateISO8601() {
		return TerminationTimeHelper.getMillisecondsAsISO8601(messageDate);
	}

    /* ----- Metadata Accessors -----*/

    @Override
    public String setAttribute(final String name, final String value) {
        setAttr(name, value);
        return value;
    }

    @Override
    public long setAttribute(final String name, final long value) {
        setAttr(name, value);
        return value;
    }

    @Override
    public double setAttribute(final String name, final double value) {
        setAttr(name, value);
        return value;
    }

    @Override
    public boolean setAttribute(final String name, final boolean value) {
        setAttr(name, value);
        return value;
    }

    @Override
    public byte[] setAttribute(final String name, final byte[] value) {
        // The Blob keeps its own copy and rejects null or empty arrays. The returned array is the
        // caller's own, not the stored copy.
        setAttr(name, new Blob(value));
        return value;
    }

    /**
     * Sets an attribute replacing existing attribute with that name if present.
     *
     * @param name
     * non-null, non-empty name of the attribute.
     *
     * @param value
     * value of the attribute.
     */
    private void setAttr(
            final String name,
            final Object value) {
        Objects.requireNonNull(name, "Cannot set an Attribute named NULL!");
        // Whitespace-only names are rejected here, not just the empty string.
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot set an Attribute with empty String name!");
        }
        // MESSAGE_DATE and MESSAGE_DATE_MILLISECONDS are not in this set, so they can be stored.
        // Both getAttribute overloads still answer those names from the virtual fields, never from
        // the stored value.
        if (RESERVED_ATTRIBUTES.contains(name)) { // Disallow intrusion into immutable data definitions.
            throw new IllegalArgumentException("Attribute Name '"+ name +"' is reserved as it refers to a required field!");
        }

        attributes.put(name, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(final String name, final T defaultValue) {
        Objects.requireNonNull(name, "Cannot retrieve an Attribute named NULL!");
        Objects.requireNonNull(defaultValue, "Cannot process with a default value of NULL!");
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot retrieve an Attribute with empty String name!");
        }

        Object value;
        // A reserved name answers only when the default has the expected type: String for UID,
        // TOPIC, MIME, MESSAGE_FORMAT and MESSAGE_DATE, Long for MESSAGE_DATE_MILLISECONDS,
        // Integer for MESSAGE_SIZE. Otherwise the default is returned, for example
        // getAttribute(UID, 0L) gives 0L. The dynamic map is never consulted for these names.
        switch (name) { // Check 'virtual' and reserved attributes first.
            case UID:
                if (defaultValue instanceof String) {
                    return (T) getID();
                }
                break;

            case TOPIC:
                if (defaultValue instanceof String) {
                    return (T) getTopic();
                }
                break;

            case MIME:
                if (defaultValue instanceof String) {
                    return (T) getMIME();
                }
                break;

            case MESSAGE_FORMAT:
                if (defaultValue instanceof String) {
                    return (T) getMessageFormat();
                }
                break;

            case MESSAGE_DATE:
                if (defaultValue instanceof String) {
                    return (T) getMessageDateISO8601();
                }
                break;

            case MESSAGE_DATE_MILLISECONDS:
                if (defaultValue instanceof Long) {
                    return (T) Long.valueOf(getMessageDateMillis());
                }
                break;

            case MESSAGE_SIZE:
                if (defaultValue instanceof Integer) {
                    // This is recomputed from the message on every call, not cached.
                    return (T) Integer.valueOf(getMessage().estimateMemoryFootprintInBytes());
                }
                break;

            default: // Now check dynamic attributes.
                value = attributes.get(name);
                if (value == null) { // If the name does not exist, return the default value.
                    break;
                }

                // Binary values are stored as Blob, so a byte[] default is the only way to get
                // them back through this overload. The result is a fresh copy.
                if ((defaultValue instanceof byte[]) && (value instanceof Blob)) { // Safe Blob casting to byte[] attempt.
                    return (T) ((Blob) value).getBytes();

                } else if (defaultValue.getClass().isInstance(value)) { // Safe casting of matching attribute types.
                    return (T) value;

                } else { // If types mismatch, return the default value.
                    break;
                }
        }

        return defaultValue;
    }

    @Override
    public Object getAttribute(final String name) {
        Objects.requireNonNull(name, "Cannot retrieve an Attribute named NULL!");
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot retrieve an Attribute with empty String name!");
        }

        Object value;
        switch (name) { // Check 'virtual' and reserved attributes first.
            case UID: return getID();

            case TOPIC: return getTopic();

            case MIME: return getMIME();

            case MESSAGE_FORMAT: return getMessageFormat();

            case MESSAGE_SIZE: return getMessage().estimateMemoryFootprintInBytes();

            case MESSAGE_DATE: return getMessageDateISO8601();

            case MESSAGE_DATE_MILLISECONDS: return getMessageDateMillis();

            default: // Now check dynamic attributes.
                value = attributes.get(name);

                // Blob values are unwrapped into a new array each call, so callers cannot change
                // the stored bytes.
                if (value instanceof Blob) {
                    return ((Blob) value).getBytes();
                }

                // An absent name gives null here, unlike the overload with a default.
                return value;
        }
    }

    @Override
    public Set<String> listAttributeNames() {
        // Builds a new set on each call, so changing it does not affect this instance. It lists
        // the reserved names, but not MESSAGE_DATE or MESSAGE_DATE_MILLISECONDS.
        final Set<String> names = new HashSet<>();
        names.addAll(RESERVED_ATTRIBUTES);
        names.addAll(attributes.keySet());

        return names;
    }

    @Override
    public boolean removeAttribute(final String name) {
        // Prevent removing any required field metadata.
        if (!RESERVED_ATTRIBUTES.contains(name)) {
            // A null or unknown name leaves the map unchanged and returns false. Reserved names
            // always return false.
            final Object attribute = attributes.remove(name);
            if (attribute != null) {
                return true;
            }
        }

        return false;
    }

    /* ----- Object Overrides -----*/

    @Override
    public int hashCode() {
        // The UID is left out of both hashCode and equals, so two instances with different UIDs
        // but the same topic, MIME, format, message, date and attributes are equal. Blob values
        // hash and compare by content, so binary attributes count by value, not by array identity.
        return Objects.hash(topic,
                mime,
                messageFormat,
                message,
                messageDate,
                attributes);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final BasicInformation<M> other = (BasicInformation<M>) obj;

        return Objects.equals(this.topic, other.topic)
                && Objects.equals(this.mime, other.mime)
                && Objects.equals(this.messageFormat, other.messageFormat)
                && Objects.equals(this.message, other.message)
                && Objects.equals(this.messageDate, other.messageDate)
                && Objects.equals(this.attributes, other.attributes);
    }

    @Override
    public Map<String, Object> exportAttributesMap() {
        // This is a shallow copy. Binary values appear as Blob objects, not byte[].
        return new HashMap<>(this.attributes);
    }

    /**
     * {@inheritDoc}
     *
     * Estimated from the String field lengths, the Message footprint, the attributes, and fixed allowances.
     */
    @Override
    public int estimateMemoryFootprintInBytes() {
        /* Attributes are estimated as: name length + String value length, 8 bytes per Long or Double, 1 byte per Boolean.
         */
        int attributesSize = 0;
        // Worked example: attributes "alt" to a Long and "ok" to a Boolean add (3 + 8) + (2 + 1) =
        // 14. With 4-, 10- and 3-character format, MIME and topic and a message estimate of 100,
        // the total is 4 + 10 + 3 + 8 + 100 + 14 + 16 = 155. String lengths count chars, not
        // encoded bytes.
        if (!attributes.isEmpty()) {
            for (final Map.Entry<String, Object> attribute : attributes.entrySet()) {
                attributesSize += attribute.getKey().length(); // Name is always a String, therefore the size is equivalent to the number of characters.

                final Object value = attribute.getValue();
                if (value instanceof String) {
                    attributesSize += ((String) value).length();
                }
                if (value instanceof Long) {
                    attributesSize += Long.BYTES;
                }
                if (value instanceof Double) {
                    attributesSize += Double.BYTES;
                }
                if (value instanceof Boolean) {
                    attributesSize += Byte.BYTES;
                }
                if (value instanceof Blob) {
                    attributesSize += ((Blob) value).estimateMemoryFootprintInBytes();
                }
            }
        }

        // Required String fields, the message date, the Message, the attributes, and a fixed 16 byte allowance.
        int footprintSize = (messageFormat.length() + mime.length() + topic.length()
                                + Long.BYTES
                                + message.estimateMemoryFootprintInBytes()
                                + attributesSize
                                + 16);

        // Account for the 'on-demand generated' String, if present.
        if (this.uidString != null) {
            // A UUID string is 36 characters, so this estimate grows by 36 once getID has been
            // called. The same instance can report two different sizes.
            footprintSize += this.uidString.length();
        }

        return footprintSize;
    }

    /* ----- Common Data Traits ----- */

    @Override
    public byte[] getBytes() {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final MessagePacker packer = MessagePack.newDefaultPacker(out);
            writeMsgPack(packer);
            // Closing the packer flushes its buffered output into the stream. Without it,
            // toByteArray could return incomplete data.
            packer.close();

            return out.toByteArray();

        } catch (IOException e) {
            throw new DataBindingException("Error occurred serializing BasicInformation: " + e.getLocalizedMessage());
        }
    }

    /**
     * {@inheritDoc}
     *
     * <ol>Packed Values:
     * <li value="1">String Type Identification marker: "BIM"</li>
     * <li value="2">Long MSBits UUID</li>
     * <li value="3">Long LSBits UUID</li>
     * <li value="4">String Normalized Topic</li>
     * <li value="5">String MIME</li>
     * <li value="6">String Message Format</li>
     * <li value="7">Long Message Date</li>
     * <li value="8">String Message Class Name</li>
     * <li value="9">All Field Message values...</li>
     * <li value="10">Map of other custom Metadata Attributes</li>
     * </ol>
     */
    @Override
    public void writeMsgPack(final MessagePacker packer) {
        try {
            // The write order here must match readMsgPack step for step. MessagePack values are
            // positional, so adding, removing or reordering a field breaks every reader.
            packer.packString(MESSAGE_PACK_MARKER);
            packer.packLong(this.uid.getMostSignificantBits());
            packer.packLong(this.uid.getLeastSignificantBits());
            packer.packString(this.topic);
            packer.packString(this.mime);
            packer.packString(this.messageFormat);
            packer.packLong(this.messageDate);

            // The reader resolves this name with Class.forName, which does not accept the dotted
            // canonical form of a nested class name. The Message class has to be one whose
            // canonical name is also its binary name.
            packer.packString(message.getClass().getCanonicalName());
            this.message.writeMsgPack(packer);

            // The header announces attributes.size() pairs, so each key below must be followed by
            // exactly one value. This holds only while every stored value is a String, Long,
            // Double, Boolean or Blob.
            packer.packMapHeader(this.attributes.size()); // Number of Key-Value pairs.
            if (!this.attributes.isEmpty()) { // If not empty, pack all the map entries one at a time.
                for (final Map.Entry<String, Object> attribute : this.attributes.entrySet()) {
                    packer.packString(attribute.getKey()); // Key is always a String.

                    // Handle the Value.
                    final Object value = attribute.getValue();
                    if (value instanceof String) {
                        packer.packString((String) value);
                    }
                    if (value instanceof Long) {
                        packer.packLong((Long) value);
                    }
                    if (value instanceof Double) {
                        packer.packDouble((Double) value);
                    }
                    if (value instanceof Boolean) {
                        packer.packBoolean((Boolean) value);
                    }
                    if (value instanceof Blob) {
                        final Blob bb = (Blob) value;
                        // The Blob footprint is exactly its array length, and getBytes returns a
                        // copy of the same length. The binary header and the payload written after
                        // it therefore always agree.
                        packer.packBinaryHeader(bb.estimateMemoryFootprintInBytes());
                        packer.writePayload(bb.getBytes());
                    }
                }
            }
        } catch (final IOException e) {
            throw new DataBindingException(e.getMessage());
        }
    }

    /**
     * Factory method for creating a BasicInformation from Message Packed data, built through the Builder.
     *
     * @param unpacker
     * Unpacker of a Message Packed BasicInformation Object held in a byte array.
     *
     * @param <M>
     * The message type to be referenced in the object.
     *
     * @return
     * New BasicInformation object.
     */
    public static <M extends Message> Information<M> readMsgPack(final MessageUnpacker unpacker) {
        // If the leading marker is not "BIM", nothing more is read and control reaches the final
        // throw below.
        try {
            // Check if this data is of type BasicInformation.
            if (unpacker.unpackString().equals(MESSAGE_PACK_MARKER)) {
                // Unpack all the parts of the BasicInformation
                final long uidMost = unpacker.unpackLong();
                final long uidLeast = unpacker.unpackLong();
                final String topic = unpacker.unpackString();
                final String mime = unpacker.unpackString();
                final String messageFormat = unpacker.unpackString();
                final long messageDate = unpacker.unpackLong();

                // Create a Message instance by reflection of its static readMsgPack(MessageUnpacker) method.
                final Class<? extends Message> klass = loadMessageClass(unpacker.unpackString());
                // The Message class must declare a public static readMsgPack(MessageUnpacker). It
                // is invoked with a null receiver and reads its own fields from the same unpacker.
                final Method method = klass.getMethod("readMsgPack", MessageUnpacker.class);
                @SuppressWarnings("unchecked")
                final M message = (M) method.invoke(null, unpacker);

                // Create a builder using the partial information unpacked so far.
                final Builder<M> builder =
                        BasicInformation.<M>builder(new UUID(uidMost, uidLeast), topic, mime, messageFormat, message)
                                .setMessageDate(messageDate);

                // Unpack the attribute map, values can be Boolean, Long, Double, Binary, or String.
                final int attributeCount = unpacker.unpackMapHeader();
                for (int i = 0; i < attributeCount; i++) {
                    final String key = unpacker.unpackString();
                    // getNextFormat only peeks at the next value, and the matching unpack call in
                    // each case then consumes it.
                    final ValueType type = unpacker.getNextFormat().getValueType();
                    switch (type) {
                        case STRING:
                            builder.addAttribute(key, unpacker.unpackString());
                            break;
                        case INTEGER:
                            // Packed integers of any width come back as long, matching the Long
                            // type that the Builder stores for integral attributes.
                            builder.addAttribute(key, unpacker.unpackLong());
                            break;
                        case BOOLEAN:
                            builder.addAttribute(key, unpacker.unpackBoolean());
                            break;
                        case FLOAT:
                            builder.addAttribute(key, unpacker.unpackDouble());
                            break;
                        case BINARY:
                            final int payloadLength = unpacker.unpackBinaryHeader();
                            // A zero-length binary value is rejected by addAttribute as an
                            // IllegalArgumentException. The catch below turns that into a
                            // DataBindingException.
                            builder.addAttribute(key, unpacker.readPayload(payloadLength));
                            break;
                        default:
                            break; // Other value types are not supported.
                    }
                }

                // Once the Attributes are added, just build and return.
                return builder.build();
            }

        } catch (final org.msgpack.core.MessageInsufficientBufferException | EOFException e) {
            throw new DataBindingException("Reached end of file during parsing");

        } catch (final NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | ClassNotFoundException | MessageTypeException
                | MessageSizeException | IOException e) {
            // IllegalArgumentException is caught here so that rejections from the Builder, the
            // setMessageDate check and the field validators also surface as DataBindingException.
            throw new DataBindingException("Unexpected exception occurred unpacking BasicInformation: " + e.getMessage());
        }

        // The type marker did not match, thus the data is not readable as BasicInformation.
        throw new DataBindingException("Data is not of type BasicInformation");
    }

    /**
     * A BasicInformation instance reloaded from a byte array encoded by a {@link #writeMsgPack(MessagePacker)} call.
     *
     * <p>Assumes the provided data is properly encoded by the BasicInformation writeMsgPack() method,
     * otherwise it is not of the correct type.
     *
     * @param msgpackBasicInformationBytes
     * non-null byte array storing a BasicInformation.
     *
     * @param <M>
     * The message type to be referenced in the object.
     *
     * @return A BasicInformation instance encoded in the byte array.
     */
    public static <M extends Message> Information<M> valueOf(final byte[] msgpackBasicInformationBytes) {
        final byte[] unsafeBytes = Objects.requireNonNull(msgpackBasicInformationBytes, "Cannot parse a NULL byte array into a BasicInformation!");
        if ((unsafeBytes.length == 0)) {
            throw new IllegalArgumentException("Cannot parse an Empty byte array into a BasicInformation!");
        }

        return readMsgPack(MessagePack.newDefaultUnpacker(unsafeBytes));
    }

    @Override
	public String toJSONString() {
        return JSONValue.toJSONString(getJsonFieldMap());
	}

	private Map<String, Object> getJsonFieldMap() {
		// Build a map of the String fields that are to be serialized.
		final Map<String, Object> map = new LinkedHashMap<>();
        map.put(CLASS, this.getClass().getCanonicalName());
		map.put(UID, getID());
		map.put(TOPIC, this.topic);
		map.put(MIME, this.mime);
		map.put(MESSAGE_FORMAT, this.messageFormat);
		map.put(MESSAGE_CLASS_NAME, this.message.getClass().getCanonicalName());
		// The date is written as ISO 8601 text, not milliseconds, and valueOf(Map) parses it back
		// with TerminationTimeHelper.
		map.put(MESSAGE_DATE, getMessageDateISO8601());
		map.put(MESSAGE, this.message);
        map.put(ATTRIBUTES, this.attributes);

		return map;
	}

	/**
	 * BasicInformation instance Re-loaded from a String encoded by {@link BasicInformation#toJSONString()} call.
	 *
	 * <p>Assumes the provided data is properly encoded in the same fashion by the toJSONString() method,
	 * otherwise the format is not acceptable.
	 *
	 * @param jsonBasicInformationString
	 * non-null String storing a BasicInformation.
	 *
	 * @param <M>
	 * The message type to be referenced in the object.
	 *
	 * @return A BasicInformation instance as encoded in the String.
	 *
	 * @throws DataBindingException
     * if the information is not valid or readable as a new BasicInformation instance.
	 */
	public static <M extends Message> BasicInformation<M> valueOf(final String jsonBasicInformationString) {
		// Check that the provided String is non-null and non-empty.
		Objects.requireNonNull(jsonBasicInformationString, "Cannot parse a NULL JSON String into a BasicInformation!");
		if (jsonBasicInformationString.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse an Empty JSON String into a BasicInformation!");
		}

        Map<String, Object> map;
		try {
            // Value types will be the Java Object wrapper or its proper primitive equivalent, String for Strings, Long for 'integers', Double for decimals, etc...
            // Use an ordered JSONContainerFactory to keep the field order.
            final JSONParser parser = new JSONParser();
            map = (Map<String, Object>) parser.parse(jsonBasicInformationString, new OrderedJSONContainerFactory());

        } catch (final ParseException e) {
            throw new DataBindingException(BasicInformation.class.getCanonicalName() + " class cannot decode from provided String!", e);
        }

        return valueOf(map);
	}

    /**
     * BasicInformation instance Re-loaded from a fields map decoded from a JSON String encoded by a
     * {@link BasicInformation#toJSONString()} call.
     *
     * <p>Assumes the provided data is properly encoded in the same fashion by the toJSONString() method.
     *
     * @param map
     * non-null Map storing a BasicInformation.
     *
     * @param <M>
     * The message type to be referenced in the object.
     *
     * @return A BasicInformation instance encoded by the Map.
     *
     * @throws DataBindingException
     * if the Map of event fields cannot be read or represents a different class from BasicInformation.
     */
    public static <M extends Message> BasicInformation<M> valueOf(final Map<String, Object> map) {
        // Check that the provided Map follows the BasicInformation JSON Map data structure.
        Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a BasicInformation!");
        if (map.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a BasicInformation!");
        }

        // A missing CLASS entry is null and fails this check just like a different class name.
        final Object className = map.get(BasicInformation.CLASS);
        if (!BasicInformation.class.getCanonicalName().equals(className)) {
            throw new DataBindingException(BasicInformation.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
        }

        // Store all the JSON map data in Java variables.
        final String uidString = (String) map.get(UID),
                topic = (String) map.get(TOPIC),
                mime = (String) map.get(MIME),
                messageFormat = (String) map.get(MESSAGE_FORMAT),
                messageClassname = (String) map.get(MESSAGE_CLASS_NAME);
        final long messageDate = TerminationTimeHelper.getMillisecondTime((String) map.get(MESSAGE_DATE)); // To millisecond based UTC time.
        final Map<String, Object> messageObj = (Map<String, Object>) map.get(MESSAGE);
        final Map<String, Object> attributes = (Map<String, Object>) map.get(ATTRIBUTES);
        // Fix any encoded byte data into the proper Blob type, will be converted back to bytes.
        for (final Map.Entry<String, Object> data: attributes.entrySet()) {
            // Every nested JSON object under ATTRIBUTES is read back as a Blob. Binary values must
            // therefore be written as an object carrying CLASS and BASE64_BINARY_DATA, and any
            // other nested object fails in Blob.valueOf.
            if (data.getValue() instanceof Map) {
                final Blob bb = Blob.valueOf((Map<String, Object>) data.getValue());
                // This puts a value into the map while iterating its entrySet. For HashMap and
                // LinkedHashMap, overwriting a key that is already present is not a structural
                // change, so no ConcurrentModificationException is thrown.
                attributes.put(data.getKey(), bb);
            }
        }

        // Create a Message instance using reflection.
        try
        {
            final Class<? extends Message> messageClass = loadMessageClass(messageClassname);
            // The Message class must declare a public static valueOf(Map) that rebuilds it from
            // the nested MESSAGE object.
            final Method m = messageClass.getMethod("valueOf", Map.class);

            @SuppressWarnings("unchecked")
            final M message = (M) m.invoke(null, messageObj);

            // The Builder is bypassed here, so attribute values go in as the parser produced them,
            // apart from the Blob conversion. The positive-date check of setMessageDate(long) is
            // not applied.
            return new BasicInformation<>(
                    UUID.fromString(uidString),
                    topic,
                    mime,
                    messageFormat,
                    message,
                    messageDate,
                    attributes
            );
        }
        catch (final ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | ClassCastException e) {
            throw new DataBindingException(BasicInformation.class.getCanonicalName() + " class cannot be decoded from provided data!", e);
        }
	}

    public void writeJSONString(final Writer out) throws IOException {
        JSONValue.writeJSONString(getJsonFieldMap(), out);
    }

    /**
     * Loads the named class without initializing it and checks that it is a Message type.
     *
     * @param className
     * fully qualified name of the Message class.
     *
     * @return The Message class.
     *
     * @throws ClassNotFoundException
     * if the class cannot be found.
     */
    private static Class<? extends Message> loadMessageClass(final String className) throws ClassNotFoundException {
        // The class is loaded with initialize set to false and checked against Message before any
        // reflective call. A non-Message name in the data is rejected without its static
        // initializer ever running.
        final Class<?> klass = Class.forName(className, false, BasicInformation.class.getClassLoader());
        if (!Message.class.isAssignableFrom(klass)) {
            throw new DataBindingException(BasicInformation.class.getCanonicalName() + " class cannot decode a message of class " + className + "!", new ClassCastException());
        }
        return klass.asSubclass(Message.class);
    }


	/* ------------------- Build Methods (Builder Design Pattern) ------------------*/

	/**
	 * Creates a Builder with a random UUID.
	 *
	 * @param topic
	 * Topic of the information.
	 *
	 * @param mime
	 * Content-type of the information.
	 *
	 * @param messageFormat
	 * Format of the message.
	 *
	 * @param message
	 * Message payload of the information.
	 *
	 * @param <M>
	 * The message type to be referenced in the object.
	 *
	 * @return A new Builder.
	 */
	public static <M extends Message> Builder<M> builder(final String topic,
			final String mime,
			final String messageFormat,
			final M message) {
		return new Builder<>(topic, mime, messageFormat, message);
	}

	/**
	 * Creates a Builder with the given UUID.
	 *
	 * @param uid
	 * Unique identifier for this information instance.
	 *
	 * @param topic
	 * Topic of the information.
	 *
	 * @param mime
	 * Content-type of the information.
	 *
	 * @param messageFormat
	 * Format of the message.
	 *
	 * @param message
	 * Message payload of the information.
	 *
	 * @param <M>
	 * The message type to be referenced in the object.
	 *
	 * @return A new Builder.
	 */
	public static <M extends Message> Builder<M> builder(final UUID uid,
			final String topic,
			final String mime,
			final String messageFormat,
			final M message) {
		return new Builder<>(uid, topic, mime, messageFormat, message);
	}

	/**
	 * Static class to facilitates the verbose construction of BasicInformation objects with validated content.
	 */
	public final static class Builder<M extends Message> {

		/* ------------------- Local Fields ------------------*/

		/** Unique identifier for the information. */
		private final UUID uid;

		/** Topic of the information. */
		private final String topic;

		/** MIME type of the information. */
		private final String mime;

		/** Format of the message. */
		private final String messageFormat;

		/** Payload of the information. */
		private final M message;

		/** The time of the original measurement or event occurrence in milliseconds, or null for the build time. */
		private Long messageDate;

		/** Internal map of custom Attributes attached to this information. */
		private final Map<String, Object> metadataAttributes;



		/* ------------------- Builder Constructors ------------------*/

		/**
		 * Constructor.
		 *
         * <p>The IDs will be random, so it is not advised to use this method! Only use this option if there are <B>no</B> persistence requirements for this information ID.
		 *
		 * @param topic
		 * A non-null non-empty String representing the classification of the data.
		 *
		 * @param mime
		 * A non-null non-empty String representing the content-type of the internal data.
		 *
		 * @param messageFormat
		 * A non-null non-empty String representing the format of the data.
		 *
		 * @param message
		 * A non-null Message object.
		 */
		public Builder(final String topic,
				final String mime,
				final String messageFormat,
				final M message) {
            // The two random longs fill the whole UUID, so its version and variant bits are not
            // fixed and UUID.version() need not be 4.
            this(
					new UUID(ThreadLocalRandom.current().nextLong(), ThreadLocalRandom.current().nextLong()),
					topic,
					mime,
					messageFormat,
					message
			);
		}

		/**
		 * Builder constructor to create a defined unique Info instance. Use with caution, given that UUID assignment can potentially result in a conflict if not produced correctly using "java.util.UUID.randomUUID()" or similar methods.
		 *
		 * @param uid
		 * Unique identifier for this information instance.
		 *
		 * @param topic
		 * Narrative description of the information primary topic.
		 *
		 * @param mime
		 * Content format of the data.
		 *
		 * @param messageFormat
		 * Semantic of the data.
		 *
		 * @param message
		 * Message payload of the information.
		 */
		public Builder(final UUID uid,
				final String topic,
				final String mime,
				final String messageFormat,
				final M message) {
			// Nothing is validated here. Null or invalid fields fail only when build() runs the
			// BasicInformation constructor.
			this.uid = uid;
			this.topic = topic;
			this.mime = mime;
			this.messageFormat = messageFormat;
			this.message = message;
			this.metadataAttributes = new HashMap<>();
		}

		/**
		 * Set the message date.
		 * @param messageDate
		 * Message date in ISO 8601 format.
		 * @return This instance.
		 */
		public Builder<M> setMessageDate(final String messageDate) {
            // This overload does not apply the positive-value check of the long overload.
            this.messageDate = TerminationTimeHelper.getMillisecondTime(messageDate);
			return this;
		}

		/**
		 * Set the message date as milliseconds from default time origin.
		 * @param messageDate
		 * Message date as positive millisecond time offset from the time origin (UTC UNIX time 0).
		 * @return This instance.
		 */
		public Builder<M> setMessageDate(final long messageDate) {
			// 0 and negative values are rejected, and 1 is the smallest accepted date. Leaving the
			// date unset makes build() use the current time.
			if (messageDate < 1) {
				throw new IllegalArgumentException("Cannot be initialized with zero or negative date entry!");
			}
            this.messageDate = messageDate;
			return this;
		}

        /**
         * Add an attribute to the metadata.
         *
         * @param name
         * Name of attribute (blank not allowed).
         *
         * @param value
         * Value of attribute.
         */
        public Builder<M> addAttribute(final String name, final String value) {
            Objects.requireNonNull(name, "Cannot add a NULL Attribute Name!");
            // Only the empty string is rejected here, so a whitespace-only name is accepted.
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Cannot add a blank Attribute Name!");
            }
            Objects.requireNonNull(value, "Cannot be add a NULL Attribute Value!");

            // A repeated name replaces the earlier value, so the last call wins.
            this.metadataAttributes.put(name, value);
            return this;
        }

        /**
         * Add an attribute to the metadata.
         *
         * @param name
         * Name of attribute (blank not allowed).
         *
         * @param value
         * Value of attribute.
         */
        public Builder<M> addAttribute(final String name, final long value) {
            Objects.requireNonNull(name, "Cannot add a NULL Attribute Name!");
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Cannot add a blank Attribute Name!");
            }

            this.metadataAttributes.put(name, value);
            return this;
        }

        /**
         * Add an attribute to the metadata.
         *
         * @param name
         * Name of attribute (blank not allowed).
         *
         * @param value
         * Value of attribute.
         */
        public Builder<M> addAttribute(final String name, final double value) {
            Objects.requireNonNull(name, "Cannot add a NULL Attribute Name!");
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Cannot add a blank Attribute Name!");
            }

            this.metadataAttributes.put(name, value);
            return this;
        }

        /**
         * Add an attribute to the metadata.
         *
         * @param name
         * Name of attribute (blank not allowed).
         *
         * @param value
         * Value of attribute.
         */
        public Builder<M> addAttribute(final String name, final boolean value) {
            Objects.requireNonNull(name, "Cannot add a NULL Attribute Name!");
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Cannot add a blank Attribute Name!");
            }

            this.metadataAttributes.put(name, value);
            return this;
        }

        /**
         * Add an attribute to the metadata.
         *
         * @param name
         * Name of attribute (blank not allowed).
         *
         * @param value
         * Value of attribute.
         */
        public Builder<M> addAttribute(final String name, final byte[] value) {
            Objects.requireNonNull(name, "Cannot add a NULL Attribute Name!");
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Cannot add a blank Attribute Name!");
            }
            Objects.requireNonNull(value, "Cannot be add a NULL Attribute Value!");
            if (value.length == 0) {
                throw new IllegalArgumentException("Cannot be add a Empty Attribute Value!");
            }

            this.metadataAttributes.put(name, new Blob(value));
            return this;
        }

		/**
		 * Set the metadata attributes from a Map of raw types.
		 * @param attributes
		 * non-null Map of String:Objects attributes where Objects must be String, Long, Double, Boolean, byte[] or Blob - any other type will result in an exception.
		 * @return This instance.
		 */
		public Builder<M> addAttributes(final Map<String, ?> attributes) {
            Objects.requireNonNull(attributes, "Cannot add a NULL Map of Attributes!");
            for (final Map.Entry<String, ?> attribute: attributes.entrySet()) {
                final Object value = attribute.getValue();

                if (value instanceof String) {
                    addAttribute(attribute.getKey(), (String)attribute.getValue());
                    continue;
                }
                if (value instanceof Long) {
                    // The Long cast selects the long overload, so the value is stored as a Long,
                    // not converted to double.
                    addAttribute(attribute.getKey(), (Long)attribute.getValue());
                    continue;
                }
                if (value instanceof Double) {
                    addAttribute(attribute.getKey(), (Double)attribute.getValue());
                    continue;
                }
                if (value instanceof Boolean) {
                    addAttribute(attribute.getKey(), (Boolean)attribute.getValue());
                    continue;
                }
                if (value instanceof byte[]) {
                    addAttribute(attribute.getKey(), (byte[])attribute.getValue());
                    continue;
                }
                if (value instanceof Blob) {
                    addAttribute(attribute.getKey(), ((Blob)attribute.getValue()).getBytes());
                    continue;
                }
                // Entries processed before the one that throws stay in the Builder.
                throw new IllegalArgumentException(value.getClass() + " data type is unsupported!");
            }

            return this;
		}

		/**
		 * Set the metadata attributes from a String:String Map.
		 * @param stringAttributes
		 * non-null Map of String:String attribute data type pairs.
		 * @return This instance.
		 */
		public Builder<M> addStringAttributes(final Map<String, String> stringAttributes) {
            Objects.requireNonNull(stringAttributes, "Cannot add a NULL Map of Attributes!");
            for (final Map.Entry<String, String> attribute: stringAttributes.entrySet()) {
                addAttribute(attribute.getKey(), attribute.getValue());
            }

            return this;
		}

		/**
		 * Set the metadata attributes from a String:Long Map.
		 * @param longAttributes
		 * non-null Map of String:Long attribute data type pairs.
		 * @return This instance.
		 */
		public Builder<M> addLongAttributes(final Map<String, Long> longAttributes) {
            Objects.requireNonNull(longAttributes, "Cannot add a NULL Map of Attributes!");
            for (final Map.Entry<String, Long> attribute: longAttributes.entrySet()) {
                // A null map value fails on unboxing with a NullPointerException, and earlier
                // entries stay added.
                addAttribute(attribute.getKey(), attribute.getValue());
            }

            return this;
		}

		/**
		 * Set the metadata attributes from a String:Double Map.
		 * @param doubleAttributes
		 * non-null Map of String:Double attribute data type pairs.
		 * @return This instance.
		 */
		public Builder<M> addDoubleAttributes(final Map<String, Double> doubleAttributes) {
            Objects.requireNonNull(doubleAttributes, "Cannot add a NULL Map of Attributes!");
            for (final Map.Entry<String, Double> attribute: doubleAttributes.entrySet()) {
                addAttribute(attribute.getKey(), attribute.getValue());
            }

            return this;
		}

		/**
		 * Set the metadata attributes from a String:Boolean Map.
		 * @param booleanAttributes
		 * non-null Map of String:Boolean attribute data type pairs.
		 * @return This instance.
		 */
		public Builder<M> addBooleanAttributes(final Map<String, Boolean> booleanAttributes) {
            Objects.requireNonNull(booleanAttributes, "Cannot add a NULL Map of Attributes!");
            for (final Map.Entry<String, Boolean> attribute: booleanAttributes.entrySet()) {
                addAttribute(attribute.getKey(), attribute.getValue());
            }

            return this;
		}

        /**
         * Set the metadata attributes from a String:byte[] Map.
         * @param binaryAttributes
         * non-null Map of String:byte[] attribute data type pairs.
         * @return This instance.
         */
        public Builder<M> addBinaryAttributes(final Map<String, byte[]> binaryAttributes) {
            Objects.requireNonNull(binaryAttributes, "Cannot add a NULL Map of Attributes!");
            for (final Map.Entry<String, byte[]> attribute: binaryAttributes.entrySet()) {
                addAttribute(attribute.getKey(), attribute.getValue());
            }

            return this;
        }

		/**
		 * Build BasicInformation object with the provided input.
		 *
		 * @return BasicInformation created with specified fields.
		 *
		 * @throws IllegalArgumentException
		 * If required input fields do not pass validation.
		 */
		public BasicInformation<M> build() {
		    // Each call gets its own attribute map copy but the same UID. With no date set, each
		    // build reads the clock separately.
		    return new BasicInformation<>(uid, topic, mime, messageFormat, message, messageDate, metadataAttributes);
		}
	}


    /* ---------- Binary Handling Encapsulation Class ---------- */

    /**
     * Internal Container class defined for handling byte array metadata attribute values.
     */
    public static final class Blob implements Data {

        /** Constant field labels for the JSON representation of Blob data. */
        public static final String  CLASS                       = "CLASS",
                                    BINARY_DATA                 = "BASE64_BINARY_DATA";


        /** Local copy of the original binary data. */
        private final byte[] binaryData;

        /** Cached hash code of the binary data. */
        private final int hashcode;


        /**
         * Constructor to encapsulate, copy, and validate the provided binary data.
         *
         * @param binaryData
         * A non-null non-empty byte array of binary data.
         */
        public Blob(final byte[] binaryData) {
            Objects.requireNonNull(binaryData, "byte[] cannot be initialized with NULL binary data!");
            if (binaryData.length == 0) {
                throw new IllegalArgumentException("byte[] size cannot be 0 bytes!");
            }

            // The copy isolates the Blob from later changes to the caller's array. This is what
            // keeps the cached hash below valid.
            this.binaryData = Arrays.copyOf(binaryData, binaryData.length);
            this.hashcode = Arrays.hashCode(this.binaryData);
        }


        /* ----------- Data Trait Overrides ----------- */

        @Override
        public int estimateMemoryFootprintInBytes() {
            // This is the exact byte count, and BasicInformation.writeMsgPack uses it as the
            // binary header length.
            return this.binaryData.length;
        }

        @Override
        public byte[] getBytes() {
            return Arrays.copyOf(this.binaryData, this.binaryData.length);
        }

        @Override
        public void writeMsgPack(final MessagePacker packer) {
            // BasicInformation packs Blob contents itself as a binary header plus payload, so this
            // method is never part of that path.
            throw new UnsupportedOperationException("Method not implemented!");
        }

        public void writeJSONString(final Writer out) throws IOException {
            JSONValue.writeJSONString(getJsonFieldMap(), out);
        }

        @Override
        public String toJSONString() {
            return JSONValue.toJSONString(getJsonFieldMap());
        }

        private Map<String, Object> getJsonFieldMap() {
            // Build a map of the String fields that are to be serialized.
            final Map<String, Object> map = new LinkedHashMap<>();
            map.put(CLASS, this.getClass().getCanonicalName());
            map.put(BINARY_DATA, Base64.encode(this.binaryData));

            return map;
        }

        public static Blob valueOf(final String jsonBlobString) throws ParseException {
            final Map<String, Object> map;
            Objects.requireNonNull(jsonBlobString, "Cannot parse a NULL JSON String into a Blob!");
            if (jsonBlobString.isEmpty()) {
                throw new IllegalArgumentException("Cannot parse an Empty JSON String into a Blob!");
            }

            final JSONParser parser = new JSONParser();
            map = (Map<String, Object>) parser.parse(jsonBlobString, new OrderedJSONContainerFactory());

            return valueOf(map);
        }

        public static Blob valueOf(final Map<String, Object> map) {
            Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a Blob!");
            if (map.isEmpty()) {
                throw new IllegalArgumentException("Cannot parse an Empty JSON field Map into a Blob!");
            }

            final Object className = map.get(CLASS);
            if (!Blob.class.getCanonicalName().equals(className)) {
                throw new DataBindingException(Blob.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
            }

            // An empty decoded array is rejected by the Blob constructor.
            return new Blob(Base64.decode((String) map.get(BINARY_DATA)));
        }

        @Override
        public int hashCode() {
            return this.hashcode;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }

            final Blob other = (Blob) obj;

            return Arrays.equals(this.binaryData, other.binaryData);
        }
    }
}
