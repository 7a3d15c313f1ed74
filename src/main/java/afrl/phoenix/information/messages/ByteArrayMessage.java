/*
 * Holds an immutable, non-empty run of raw bytes and converts it to and from three forms: Base64
 * text through toString and the CharSequence constructor, a MessagePack sequence of marker string,
 * binary header and payload, and a JSON object with a class name and a Base64 data field. Each
 * reader checks its marker or class name before decoding and reports a mismatch as
 * DataBindingException. Instances are compared and hashed by byte content.
 */
package afrl.phoenix.information.messages;

import afrl.phoenix.util.Base64;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * ByteArrayMessage is a straight forward implementation of BinaryMessage storing the encoded data in a byte[].
 */
public final class ByteArrayMessage implements BinaryMessage {

    /**
     * Marker written as a String for Identification of this class
     */
    public static final String MESSAGE_PACK_MARKER = "BAM";

    /**
     * Class content field  mapping to a String  with the class's canonical name as part of JSONString representation.
     */
    public static final String CLASS = "CLASS";

    /**
     * Message content field mapping to a Base64 encoding byte array. JSONString representation.
     */
    public static final String MESSAGE_DATA = "MESSAGE_TEXT";

    /**
     * The byte[] constructor copies its argument and getBytes returns copies, so arrays passed in
     * or handed out never alias this one.
     */
    private final byte[] message;

    public ByteArrayMessage(byte[] message) {

        // Null and zero-length arrays are both rejected, so a message built from raw bytes always
        // carries at least one byte.
        Objects.requireNonNull(message, "Cannot initialize with NULL byte[]!");
        if (message.length == 0) {
            throw new IllegalArgumentException("Cannot initialize with Empty byte[]!");
        }
        // Copying here means a caller that later overwrites its own array does not change this
        // message.
        this.message = Arrays.copyOf(message, message.length);
    }

    public ByteArrayMessage(CharSequence base64Message) {

        Objects.requireNonNull(base64Message, "Cannot initialize with NULL CharSequence!");
        String messageText = base64Message.toString();
        // Blankness is judged on trimmed text, so "   " is rejected before decoding; the decoded
        // bytes are stored with no further copy or length check.
        if (messageText.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot be initialized with a blank Base64 message!");
        }
        this.message = Base64.decode(messageText);
    }

    @Override
    public int estimateMemoryFootprintInBytes() {
        // Counts only the payload, e.g. 16 for a 16-byte message, with no array or object overhead
        // added.
        return this.message.length;
    }

    @Override
    public String toString() {
        return Base64.encode(message);
    }

    @Override
    public byte[] getBytes() {
        return Arrays.copyOf(this.message, this.message.length);
    }

    @Override
    public void writeMsgPack(MessagePacker packer) {

        try {
            // Writes the marker string, then a binary header holding the length, then the raw
            // bytes; a 3-byte message becomes "BAM", header 3, then those 3 bytes. readMsgPack
            // expects exactly this order.
            packer
                    .packString(MESSAGE_PACK_MARKER)
                    .packBinaryHeader(message.length)
                    .writePayload(message);
        } catch (IOException e) {
            // Only the exception text is carried over; the IOException itself is not attached as a
            // cause.
            throw new DataBindingException(e.getMessage());
        }
    }

    public static ByteArrayMessage readMsgPack(MessageUnpacker unpacker) {
        try {
            // The marker is consumed even when it does not match, so after a mismatch the unpacker
            // has already moved past it.
            String type = unpacker.unpackString();
            if (type.equals(MESSAGE_PACK_MARKER)) {
                int size = unpacker.unpackBinaryHeader();
                // readPayload reads exactly the header's length; a zero length reaches the
                // constructor and fails there with IllegalArgumentException, not
                // DataBindingException.
                return new ByteArrayMessage(unpacker.readPayload(size));
            }
        } catch (IOException e) {
            throw new DataBindingException(e.getMessage());
        }
        // Reached only when the marker read differs from MESSAGE_PACK_MARKER.
        throw new DataBindingException("Data is not of type ByteArrayMessage");
    }

    @Override
    public ByteBuffer getByteBuffer() {
        // Wraps a fresh copy, so writes through the buffer or moves of its position leave this
        // message untouched.
        return ByteBuffer.wrap(this.getBytes());
    }

    @Override
    public int hashCode() {

        // Hashes by content, matching equals: two instances with equal byte sequences hash alike
        // whatever their array identity.
        return Arrays.hashCode(this.message);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ByteArrayMessage other = (ByteArrayMessage) obj;
        return Arrays.equals(this.message, other.message);
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(this.getJsonFieldMap());
    }

    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(this.getJsonFieldMap(), out);
    }

    private Map<String, Object> getJsonFieldMap() {

        // LinkedHashMap keeps CLASS ahead of the data field in the written JSON.
        Map<String, Object> map = new LinkedHashMap<>();

        map.put(CLASS, getClass().getCanonicalName());
        // The key string is "MESSAGE_TEXT", the same one StringMessage uses for its text, so only
        // the CLASS value tells the two formats apart on reading.
        map.put(MESSAGE_DATA, Base64.encode(this.message));

        return map;
    }

    public static ByteArrayMessage valueOf(String jsonByteArrayMessageString) {

        Objects.requireNonNull(jsonByteArrayMessageString, "Cannot parse a NULL JSON String into a ByteArrayMessage!");

        // Whitespace-only input is rejected here, before the parser sees it.
        if (jsonByteArrayMessageString.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON String into a ByteArrayMessage!");
        }
        try {
            JSONParser parser = new JSONParser();
            Map<String, Object> map = (Map<String, Object>) parser.parse(jsonByteArrayMessageString, new OrderedJSONContainerFactory());

            return valueOf(map);
        } catch (ParseException e) {
            throw new DataBindingException(e.getMessage());
        }
    }

    public static ByteArrayMessage valueOf(Map<String, Object> map) {

        Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a ByteArrayMessage!");
        if (map.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON field Map into a ByteArrayMessage!");
        }

        Object className = map.get(CLASS);

        // A missing CLASS entry gives null, which never equals the canonical name, so it is
        // rejected just like another class's name.
        if (!(ByteArrayMessage.class.getCanonicalName().equals(className))) {
            throw new DataBindingException(
                    ByteArrayMessage.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
        }

        // The data field is cast to String and handed to Base64.decode without a null or type
        // check.
        final String messageText = (String) map.get(MESSAGE_DATA);
        return new ByteArrayMessage(Base64.decode(messageText));
    }
}
