package afrl.phoenix.core;

import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.msgpack.core.MessageInsufficientBufferException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageSizeException;
import org.msgpack.core.MessageTypeException;
import org.msgpack.core.MessageUnpacker;

public final class BasicQuery implements Query {

    /**
     * JSON/MessagePack fields.
     */
    public static final String MESSAGE_PACK_MARKER = "QRY",
            CLASS = "CLASS",
            UID = "UID",
            TOPICS = "TOPICS",
            EXPRESSION = "EXPRESSION",
            SOURCE = "SOURCE",
            CONSUMERS = "CONSUMERS",
            MAX_MESSAGES_TO_RETURN = "MAX_MESSAGES_TO_RETURN",
            MAX_MESSAGE_SIZE_IN_BYTES = "MAX_MESSAGE_SIZE_IN_BYTES";

    /**
     * Create a BasicQuery with a randomly generated ID, an empty set of
     * consumers, and no message or size limit.
     *
     * @param topics String Collection of Information Topics for the Query.
     * @param expression Query Expression.
     * @param source Source of the query.
     */
    public BasicQuery(Collection<String> topics, Expression expression, ClientAddress source) {
        // With six arguments this resolves to the public six-argument constructor, which generates
        // a random UUID. A null consumer collection becomes an empty set, and -1 means no limit.
        this(topics, expression, source, null, -1, -1);
    }

    /**
     * Create a BasicQuery with a randomly generated ID, no message or size
     * limit.
     *
     * @param topics String Collection of Information Topics for the Query.
     * @param expression Query Expression.
     * @param source Source of the query.
     * @param consumers Client Address Collection of Consumers for Information
     * this Query requests.
     */
    public BasicQuery(Collection<String> topics, Expression expression, ClientAddress source, Collection<ClientAddress> consumers) {
        this(topics, expression, source, consumers, -1, -1);
    }

    /**
     * Create a BasicQuery with a randomly generated ID, an empty set of
     * consumers.
     *
     * @param topics String Collection of Information Topics for the Query.
     * @param expression Query Expression.
     * @param source Source of the query.
     * @param maxMessagesToReturn Maximum number of Messages the Query is
     * allowed to return.
     * @param maxMessageSizeInBytes Maximum size of Messages the Query is
     * allowed to return, measured in bytes.
     */
    public BasicQuery(Collection<String> topics, Expression expression, ClientAddress source, int maxMessagesToReturn, int maxMessageSizeInBytes) {
        this(UUID.randomUUID().toString(), topics, expression, source, null, maxMessagesToReturn, maxMessageSizeInBytes);
    }

    /**
     * Create a BasicQuery with a randomly generated ID.
     *
     * @param topics String Collection of Information Topics for the Query.
     * @param expression Query Expression.
     * @param source Source of the query.
     * @param consumers Client Address Collection of Consumers for Information
     * this Query requests.
     * @param maxMessagesToReturn Maximum number of Messages the Query is
     * allowed to return.
     * @param maxMessageSizeInBytes Maximum size of Messages the Query is
     * allowed to return, measured in bytes.
     */
    public BasicQuery(Collection<String> topics, Expression expression, ClientAddress source, Collection<ClientAddress> consumers, int maxMessagesToReturn, int maxMessageSizeInBytes) {
        this(UUID.randomUUID().toString(), topics, expression, source, consumers, maxMessagesToReturn, maxMessageSizeInBytes);
    }

    /**
     * Create a BasicQuery.
     *
     * @param uid UID String of this Query.
     * @param topics String Collection of Information Topics for the Query.
     * @param expression Query Expression.
     * @param source Source of the query.
     * @param consumers Client Address Collection of Consumers for Information
     * this Query requests.
     * @param maxMessagesToReturn Maximum number of Messages the Query is
     * allowed to return.
     * @param maxMessageSizeInBytes Maximum size of Messages the Query is
     * allowed to return, measured in bytes.
     */
    private BasicQuery(String uid, Collection<String> topics, Expression expression, ClientAddress source, Collection<ClientAddress> consumers, int maxMessagesToReturn, int maxMessageSizeInBytes) {
        this.uid = MetadataConstants.validateUID(uid);

        Objects.requireNonNull(topics, "Cannot be initialized with a NULL set of Information topics!");
        // Copies the caller's collection, so later changes to it have no effect here; duplicate
        // topics collapse into one entry.
        this.topics = new HashSet<>();
        for (String topic : topics) {
            Objects.requireNonNull(topic, "Cannot be initialized with a NULL topic!");
            this.topics.add(topic);
        }

        Objects.requireNonNull(expression, "Cannot be initialized with a NULL Expression!");
        this.expression = expression;

        Objects.requireNonNull(source, "Cannot be initialized with a NULL query source!");
        this.source = source;

        // Null and empty both become the immutable empty set. It equals an empty HashSet under the
        // Set contract, so equals and hashCode are unaffected.
        if (consumers == null || consumers.isEmpty()) {
            this.consumers = Collections.emptySet();
        } else {
            this.consumers = new HashSet<>();
            for (ClientAddress consumer : consumers) {
                Objects.requireNonNull(consumer, "Cannot be initialized with a NULL consumer!");
                this.consumers.add(consumer);
            }
        }

        // -1 is the smallest accepted value. Zero and any positive value pass unchanged.
        if (maxMessagesToReturn < -1) {
            throw new IllegalArgumentException("Cannot be initialized where Maximum Messages To Return is less than -1!");
        }
        this.maxMessagesToReturn = maxMessagesToReturn;

        if (maxMessageSizeInBytes < -1) {
            throw new IllegalArgumentException("Cannot be initialized where maximum size of returnable Messages is less than -1!");
        }
        this.maxMessageSizeInBytes = maxMessageSizeInBytes;

        //WARNING! This does not include the overhead of objects
        int tempSize = this.uid.length() + this.expression.estimateMemoryFootprintInBytes();

        // Two int limits add 8 bytes. For example, a 36-character UUID plus topics "a" and "bc"
        // gives 36 + 8 + 3 = 47, before the expression, source and consumer estimates are added.
        // String lengths count chars, not encoded bytes.
        tempSize += 2 * Integer.BYTES;//Integer Fields

        for (String topic : this.topics) {
            tempSize += topic.length();
        }

        for (ClientAddress consumer : this.consumers) {
            tempSize += consumer.estimateMemoryFootprintInBytes();
        }

        tempSize += this.source.estimateMemoryFootprintInBytes();

        // Computed once, because every input field is final and the copied sets are never changed
        // after construction.
        sizeInBytes = tempSize;
    }//end BasicQuery()

    @Override
    public final String getID() {
        return uid;
    }//end getID()

    @Override
    public final int estimateMemoryFootprintInBytes() {
        return sizeInBytes;
    }//end estimateMemoryFootprintInBytes

    @Override
    public final byte[] getBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MessagePacker packer = MessagePack.newDefaultPacker(out);
            writeMsgPack(packer);
            // Closing the packer flushes its buffered output into the stream; reading the array
            // before this could return missing or partial data.
            packer.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new Data.DataBindingException("Error occurred serializing BasicQuery: " + e.getLocalizedMessage());
        }
    }//end getBytes()

    @Override
    public void writeMsgPack(MessagePacker packer) {
        try {
            // Field order here is the wire format and must match readMsgPack exactly: marker, uid,
            // expression, source, topic array, consumer array, then the two limits. Set iteration
            // order may vary between runs, which is harmless because the reader collects both
            // arrays back into sets.
            packer.packString(MESSAGE_PACK_MARKER);

            packer.packString(uid);

            expression.writeMsgPack(packer);
            source.writeMsgPack(packer);

            packer.packArrayHeader(topics.size());
            for (String topic : topics) {
                packer.packString(topic);
            }

            packer.packArrayHeader(consumers.size());
            for (ClientAddress consumer : consumers) {
                consumer.writeMsgPack(packer);
            }

            packer.packInt(maxMessagesToReturn);
            packer.packInt(maxMessageSizeInBytes);

        } catch (IOException e) {
            throw new Data.DataBindingException(e.getMessage());
        }
    }//end writeMsgPack

    /**
     * Parses MessagePack data into a BasicQuery instance
     *
     * @param unpacker MessageUnpacker that is not at the end of file
     * @return Parsed Query
     * @throws Data.DataBindingException If the data was formated incorrectly
     */
    public static Query readMsgPack(MessageUnpacker unpacker) {
        try {
            // The marker string is consumed even when it does not match; a mismatch falls through
            // to the exception after the try block.
            if (unpacker.unpackString().equals(MESSAGE_PACK_MARKER)) {
                String uid = unpacker.unpackString();

                Expression expression = Expression.readMsgPack(unpacker);
                ClientAddress source = ClientAddress.readMsgPack(unpacker);

                int topicCount = unpacker.unpackArrayHeader();
                Set<String> topics = new HashSet<>();
                for (int i = 0; i < topicCount; ++i) {
                    topics.add(unpacker.unpackString());
                }

                int consumerCount = unpacker.unpackArrayHeader();
                Set<ClientAddress> consumers = new HashSet<>();
                for (int i = 0; i < consumerCount; ++i) {
                    consumers.add(ClientAddress.readMsgPack(unpacker));
                }

                int maxMessagesToReturn = unpacker.unpackInt();
                int maxMessageSizeInBytes = unpacker.unpackInt();

                // Decoded values pass through the builder, so they get the same checks as the
                // constructor. A limit below -1 raises IllegalArgumentException rather than
                // DataBindingException, and duplicate topics or consumers collapse.
                return builder(expression, source)
                        .setUid(uid)
                        .setTopics(topics)
                        .setConsumers(consumers)
                        .setMaxMessagesToReturn(maxMessagesToReturn)
                        .setMaxMessageSizeInBytes(maxMessageSizeInBytes)
                        .build();
            }
        } catch (MessageInsufficientBufferException | EOFException e) {
            // This catch must stay ahead of the IOException one below, because EOFException is an
            // IOException subclass and the later catch would otherwise make it unreachable.
            throw new Data.DataBindingException("Reached end of file during parsing");
        } catch (MessageTypeException | MessageSizeException | IOException e) {
            throw new Data.DataBindingException(e.getMessage());
        }
        throw new Data.DataBindingException("Data is not of type BasicQuery");
    }//end readMsgPack()

    /**
     * Create a BasicQuery instance from a byte array that represents a
     * MessagePack encoding of a BasicQuery.
     *
     * @param msgpackBasicQueryBytes byte array encoding BasicQuery in
     * MessagePack format.
     * @return BasicQuery created from msgpackBasicQueryBytes.
     */
    public static Query valueOf(byte[] msgpackBasicQueryBytes) {
        // Null raises NullPointerException and an empty array raises IllegalArgumentException,
        // both before any unpacker is created.
        if (Objects.requireNonNull(msgpackBasicQueryBytes, "Cannot parse a NULL byte array into a BasicQuery!").length == 0) {
            throw new IllegalArgumentException("Cannot parse an Empty byte array into a BasicQuery!");
        }

        // Reads exactly one encoded query; any bytes after it are left unread.
        return readMsgPack(MessagePack.newDefaultUnpacker(msgpackBasicQueryBytes));
    }//end valueOf

    @Override
    public ClientAddress getSource() {
        return source;
    }//end getSource()

    @Override
    public Set<ClientAddress> listConsumers() {
        // Read-only view over the stored set rather than a copy.
        return Collections.unmodifiableSet(consumers);
    }//end listConsumers()

    @Override
    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }//end getTopics()

    @Override
    public Expression getExpression() {
        return expression;
    }//end getExpression()

    @Override
    public int getMaxMessagesToReturn() {
        return maxMessagesToReturn;
    }//end getMaxMessagesToReturn()

    @Override
    public int getMaxMessageSizeInBytes() {
        return maxMessageSizeInBytes;
    }//end getMaxMessageSizeInBytes()

    @Override
    public String toString() {
        // Built on the first call and cached; the empty string means not yet built. Caching is
        // only valid because every field it reads is final. Each topic is followed by ", ",
        // including the last.
        return stringRepresentation.isEmpty()
                ? stringRepresentation = new StringBuilder()
                        .append("BasicQuery\n")
                        .append("UID: ").append(uid).append("\n")
                        .append("Maximum Messages To Return: ").append(maxMessagesToReturn).append("\n")
                        .append("Maximum Message Size In Bytes: ").append(maxMessageSizeInBytes).append("\n")
                        .append("Topics: ")
                        .append(topics.stream().reduce(new StringBuilder(),
                                        (StringBuilder out, String topic) -> out.append(topic).append(", "),
                                        StringBuilder::append).append("\n"))
                        .append("Expression: ").append(expression).append("\n")
                        .append("Source: ").append(source).append("\n")
                        .append("Consumers:\n")
                        .append(consumers.stream().reduce(new StringBuilder(),
                                        (StringBuilder out, ClientAddress addr) -> out.append(addr),
                                        StringBuilder::append).append("\n"))
                        .toString()
                : stringRepresentation;
    }//end toString()

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(getJsonFieldMap());
    }//end toJSONString()

    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(getJsonFieldMap(), out);
    }//end writeJSONString()

    /**
     * LinkedHashMap keeps keys in insertion order, so CLASS and UID are always written first.
     * Topics and consumers are copied into lists, matching the List casts in valueOf(Map).
     */
    private Map<String, Object> getJsonFieldMap() {
        Map<String, Object> map = new LinkedHashMap<>();

        // valueOf(Map) rejects any map whose CLASS is not exactly this canonical name.
        map.put(CLASS, getClass().getCanonicalName());
        map.put(UID, uid);

        map.put(TOPICS, new ArrayList<>(topics));

        map.put(EXPRESSION, expression);

        map.put(SOURCE, source);
        map.put(CONSUMERS, new ArrayList<>(consumers));

        map.put(MAX_MESSAGES_TO_RETURN, maxMessagesToReturn);
        map.put(MAX_MESSAGE_SIZE_IN_BYTES, maxMessageSizeInBytes);

        return map;
    }//end getJsonFieldMap()

    /**
     * Create a BasicQuery instance from a JSON String that represents a
     * BasicQuery.
     *
     * @param jsonBasicQueryString JSON String encoding a BasicQuery.
     * @return BasicQuery created from jsonBasicQueryString.
     * @throws Exception upon any parsing error.
     */
    public static BasicQuery valueOf(String jsonBasicQueryString) throws Exception {
        Objects.requireNonNull(jsonBasicQueryString, "Cannot parse a NULL JSON String into a BasicQuery!");
        if (jsonBasicQueryString.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON String into a BasicQuery!");
        }

        JSONParser parser = new JSONParser();

        //parse to get a map, then create a Query.
        Map<String, Object> map = (Map) parser.parse(jsonBasicQueryString, new OrderedJSONContainerFactory());

        return valueOf(map);
    }//end valueOf

    /**
     * Create a BasicQuery instance from a Map of JSON fields that represents
     * a BasicQuery.
     *
     * @param map Map of JSON fields which represent a BasicQuery.
     * @return BasicQuery created from map.
     * @throws Exception upon any parsing error.
     */
    public static BasicQuery valueOf(Map<String, Object> map) throws Exception {
        Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a BasicQuery!");
        if (map.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON field Map" + "into a BasicQuery!");
        }

        Object className = map.get(CLASS);
        // A missing CLASS key gives null, which fails this check and reports "null" as the class
        // name.
        if (!BasicQuery.class.getCanonicalName().equals(className)) {
            throw new Data.DataBindingException(
                    BasicQuery.class.getCanonicalName() + " class cannot decode a message for class " + className + "!",
                    new ClassCastException());
        }

        String uid = (String) map.get(UID);
        List<String> topics = (List<String>) map.get(TOPICS);
        Expression expression = Expression.valueOf((Map<String, Object>) map.get(EXPRESSION));

        Map<String, Object> sourceObj = (Map<String, Object>) map.get(SOURCE);
        List<Map<String, Object>> consumersObj = (List<Map<String, Object>>) map.get(CONSUMERS);

        // Cast to Number rather than Integer because the parser does not produce Integer for JSON
        // numbers; intValue narrows whatever numeric type arrives. A missing key raises
        // NullPointerException.
        int maxMessagesToReturn = ((Number) map.get(MAX_MESSAGES_TO_RETURN)).intValue();
        int maxMessageSizeInBytes = ((Number) map.get(MAX_MESSAGE_SIZE_IN_BYTES)).intValue();

        ClientAddress source = ClientAddress.valueOf(sourceObj);
        // A missing CONSUMERS key raises NullPointerException here, whereas an empty list yields
        // no consumers.
        List<ClientAddress> consumers = new ArrayList<>(consumersObj.size());
        for (Map<String, Object> consumer : consumersObj) {
            consumers.add(ClientAddress.valueOf(consumer));
        }

        return builder(expression, source)
                .setUid(uid)
                .setTopics(topics)
                .setConsumers(consumers)
                .setMaxMessagesToReturn(maxMessagesToReturn)
                .setMaxMessageSizeInBytes(maxMessageSizeInBytes)
                .build();
    }//end valueOf

    @Override
    public int hashCode() {
        // sizeInBytes and the cached string are excluded because they derive from the other
        // fields; equals compares the same seven fields.
        return Objects.hash(uid, topics, expression, maxMessagesToReturn, maxMessageSizeInBytes, source, consumers);
    }//end hashCode()

    @Override
    public boolean equals(Object obj) {
        // Exact class comparison, so only another BasicQuery can be equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            final BasicQuery other = (BasicQuery) obj;

            return Objects.equals(uid, other.uid)
                    && Objects.equals(topics, other.topics)
                    && Objects.equals(expression, other.expression)
                    && Objects.equals(maxMessagesToReturn, other.maxMessagesToReturn)
                    && Objects.equals(maxMessageSizeInBytes, other.maxMessageSizeInBytes)
                    && Objects.equals(source, other.source)
                    && Objects.equals(consumers, other.consumers);
        }
    }//end equals()

    private final String uid;
    private final Set<String> topics;
    private final Expression expression;
    private final int maxMessagesToReturn;
    private final int maxMessageSizeInBytes;
    private final ClientAddress source;
    private final Set<ClientAddress> consumers;
    private final int sizeInBytes;
    /**
     * Non-final so toString can fill it once; "" marks it as not yet built.
     */
    private String stringRepresentation = "";

    public static Builder builder(Expression expression, ClientAddress source) {
        return new Builder(expression, source);
    }

    public static final class Builder {

        private Builder(Expression expression, ClientAddress source) {
            // Expression and source are the only required values, so they are null-checked when
            // the builder is created rather than in build().
            setExpression(expression).setSource(source);
        }

        public String getUid() {
            return uid;
        }

        public Builder setUid(String uid) {
            this.uid = MetadataConstants.validateUID(uid);
            return this;
        }

        public Collection<String> getTopics() {
            return topics;
        }

        public Builder setTopics(Collection<String> topics) {
            Objects.requireNonNull(topics, "Cannot be initialized with a NULL set of Information topics!");
            this.topics = new HashSet<>();
            for (String topic : topics) {
                Objects.requireNonNull(topic, "Cannot be initialized with a NULL topic!");
                this.topics.add(topic);
            }
            return this;
        }

        public Expression getExpression() {
            return expression;
        }

        public Builder setExpression(Expression expression) {
            this.expression = Objects.requireNonNull(expression, "Cannot be initialized with a NULL Expression!");
            return this;
        }

        public ClientAddress getSource() {
            return source;
        }

        public Builder setSource(ClientAddress source) {
            this.source = Objects.requireNonNull(source, "Cannot be initialized with a NULL query source!");
            return this;
        }

        public Collection<ClientAddress> getConsumers() {
            return consumers;
        }

        public Builder setConsumers(Collection<ClientAddress> consumers) {
            if (consumers == null || consumers.isEmpty()) {
                // Same null-or-empty rule as the constructor.
                this.consumers = Collections.emptySet();
            } else {
                this.consumers = new HashSet<>();
                for (ClientAddress consumer : consumers) {
                    Objects.requireNonNull(consumer, "Cannot be initialized with a NULL consumer!");
                    this.consumers.add(consumer);
                }
            }
            return this;
        }

        public int getMaxMessagesToReturn() {
            return maxMessagesToReturn;
        }

        public Builder setMaxMessagesToReturn(int maxMessagesToReturn) {
            // Same lower bound of -1 as the constructor, checked here so the error surfaces at the
            // setter call.
            if (maxMessagesToReturn < -1) {
                throw new IllegalArgumentException("Cannot be initialized where Maximum Messages To Return is less than -1!");
            }
            this.maxMessagesToReturn = maxMessagesToReturn;
            return this;
        }

        public int getMaxMessageSizeInBytes() {
            return maxMessageSizeInBytes;
        }

        public Builder setMaxMessageSizeInBytes(int maxMessageSizeInBytes) {
            if (maxMessageSizeInBytes < -1) {
                throw new IllegalArgumentException("Cannot be initialized where maximum size of returnable Messages is less than -1!");
            }
            this.maxMessageSizeInBytes = maxMessageSizeInBytes;
            return this;
        }

        public BasicQuery build() {
            // The constructor copies and re-validates every value again, so the built query does
            // not share the builder's collections.
            return new BasicQuery(uid, topics, expression, source, consumers, maxMessagesToReturn, maxMessageSizeInBytes);
        }

        /**
         * Each builder draws its own random UUID, which setUid replaces; both limits default to
         * -1.
         */
        private String uid = UUID.randomUUID().toString();
        private Collection<String> topics = new HashSet<>();
        private Collection<ClientAddress> consumers = new HashSet<>();
        private Expression expression;
        private ClientAddress source;
        private int maxMessagesToReturn = -1;
        private int maxMessageSizeInBytes = -1;
    }
}//end BasicQuery
