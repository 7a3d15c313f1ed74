/*
 * Wraps non-blank text together with the Charset used to turn it into bytes, and converts it to
 * and from a MessagePack sequence of three strings (marker, text, charset name) and a JSON object
 * with class, text and charset fields. The text is kept as a String; bytes are produced on demand
 * by encoding it with the stored charset. Equality and the lazily cached hash cover both text and
 * charset, so the same text under two charsets gives two unequal messages.
 */
package afrl.phoenix.information.messages;

import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * StringMessage is a the reference implementation of a TextMessage.
 */
public final class StringMessage implements TextMessage {

    /**
     * Marker written as a String for Identification of this class
     */
    public final static String MESSAGE_PACK_MARKER = "SM";

    /**
     * Class content field
     * mapping to a String
     * with the class's canonical name part of JSONString representation.
     */
    public static final String CLASS = "CLASS";
    /**
     * Message content field
     * mapping to a String
     * part of JSONString representation.
     */
    public static final String MESSAGE_TEXT = "MESSAGE_TEXT";
    /**
     * Charset content field
     * mapping to the name of the message's charset
     * part of JSONString representation.
     */
    public static final String CHARSET = "CHARSET";

    private final String message;
    private final Charset charset;
    /**
     * Zero means not yet computed; hashCode fills it on first call.
     */
    private int hashcode = 0;

    public StringMessage(CharSequence message) {
        // Defaults to UTF-8 when no charset is given.
        this(message, StandardCharsets.UTF_8);
    }

    public StringMessage(CharSequence message, Charset charset) {

        Objects.requireNonNull(message, "Cannot be initialized with a NULL message!");
        String messageText = message.toString();
        // The check uses trimmed text, so "  \n" fails while " a " is accepted and stored with its
        // spaces intact.
        if (messageText.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot be initialized with a blank message!");
        }
        this.message = messageText;

        Objects.requireNonNull(charset, "Cannot be initialized with a NULL charset!");
        this.charset = charset;
    }

    public StringMessage(byte[] message, Charset charset) {

        Objects.requireNonNull(message, "Cannot be initialized with a NULL message!");
        // Decoding comes first, so the blank check applies to the decoded text; under the
        // String(byte[], Charset) contract, malformed or unmappable input is replaced with the
        // charset's replacement string rather than raising an error.
        final String tempMessage = new String(message, charset);
        if (tempMessage.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot be initialized with a blank message!");
        }
        this.message = tempMessage;

        Objects.requireNonNull(charset, "Cannot be initialized with a NULL charset!");
        this.charset = charset;
    }

    @Override
    public String getText() {
        return message;
    }

    @Override
    public Charset getCharset() {
        return charset;
    }

    @Override
    public String toString() {
        return message;
    }

    @Override
    public int estimateMemoryFootprintInBytes() {
        // Returns the char count, not the encoded size: "héllo" gives 5 although its UTF-8 form is
        // 6 bytes.
        return message.length();
    }

    @Override
    public byte[] getBytes() {
        // Encodes anew on every call, so each caller receives its own array.
        return message.getBytes(charset);
    }

    @Override
    public void writeMsgPack(MessagePacker packer) {
        try {
            // Three strings in fixed order: "SM", the text, then the charset's canonical name;
            // readMsgPack reads them back in the same order.
            packer
                    .packString(MESSAGE_PACK_MARKER)
                    .packString(message)
                    .packString(charset.name());
        } catch (IOException e) {
            throw new DataBindingException(e.getMessage());
        }
    }

    public static StringMessage readMsgPack(MessageUnpacker unpacker) {
        try {
            // The marker is consumed before the check, so on a mismatch the unpacker has already
            // advanced past it.
            String type = unpacker.unpackString();
            if (type.equals(MESSAGE_PACK_MARKER)) {
                // Charset.forName throws unchecked exceptions for an unknown or illegal name;
                // these are not turned into DataBindingException.
                return new StringMessage(unpacker.unpackString(), Charset.forName(unpacker.unpackString()));
            }
        } catch (IOException e) {
            throw new DataBindingException(e.getMessage());
        }
        // Reached only when the marker read is not "SM".
        throw new DataBindingException("MessageUnpacker doesn not contain type StringMessage");
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(this.getJsonFieldMap());
    }

    private Map<String, Object> getJsonFieldMap() {

        Map<String, Object> map = new LinkedHashMap<>();

        // LinkedHashMap keeps the order CLASS, MESSAGE_TEXT, CHARSET in the written JSON.
        map.put(CLASS, getClass().getCanonicalName());
        map.put(MESSAGE_TEXT, this.message);
        map.put(CHARSET, this.charset.name());

        return map;
    }

    public void writeJSONString(Writer out) throws IOException {

        JSONValue.writeJSONString(this.getJsonFieldMap(), out);
    }

    public static StringMessage valueOf(String jsonStringMessageString) {

        Objects.requireNonNull(jsonStringMessageString, "Cannot parse a NULL JSON String into a StringMessage!");

        // Only the empty string is rejected here; whitespace-only input is passed on to the
        // parser.
        if (jsonStringMessageString.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON String into a StringMessage!");
        }

        try {
            JSONParser parser = new JSONParser();
            Map<String, Object> map = (Map<String, Object>) parser.parse(jsonStringMessageString, new OrderedJSONContainerFactory());

            return valueOf(map);

        } catch (ParseException e) {
            // Parser errors are rethrown as DataBindingException carrying only their message.
            throw new DataBindingException(e.getMessage());
        }
    }

    public static StringMessage valueOf(Map<String, Object> map) {

        Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a StringMessage!");

        if (map.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a StringMessage!");
        }

        Object className = map.get(CLASS);

        // A missing CLASS gives null, which fails this comparison just as a foreign class name
        // does.
        if (!(StringMessage.class.getCanonicalName().equals(className))) {
            throw new DataBindingException(
                    StringMessage.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
        }

        // A missing text field yields null, which the constructor rejects with
        // NullPointerException; a missing charset falls back to UTF-8 on the next line.
        final String messageText = (String) map.get(MESSAGE_TEXT);
        final String charsetName = (String) map.get(CHARSET);
        return new StringMessage(messageText, charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName));
    }

    @Override
    public int hashCode() {
        // A message whose hash really is 0 is rehashed on every call; concurrent first calls may
        // each compute it, but they all store the same value.
        if (this.hashcode == 0) {
            this.hashcode = Objects.hash(this.message, this.charset);
        }
        return this.hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StringMessage other = (StringMessage) obj;
        // Charsets compare by identity of the charset, so the same text under UTF-8 and under
        // UTF-16 gives unequal messages.
        return Objects.equals(this.message, other.message) && Objects.equals(this.charset, other.charset);
    }

}
