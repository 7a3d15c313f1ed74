package afrl.phoenix.core;

import afrl.phoenix.util.OrderedJSONContainerFactory;
import afrl.phoenix.util.TerminationTimeHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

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
 * Information Subscription for managing interest related to information topics.
 *
 * Basic Subscription holds a list of topics, an {@link Expression}, an expire date
 * a {@link ClientAddress} and a pause flag.
 * <p>
 * When receiving over the wire the deserialization process will validate all the
 * fields that were deserialized.
 */
public final class BasicSubscription implements Subscription {
	public static final String MESSAGE_PACK_MARKER = "SUB";
	
	public static final String CLASS = "CLASS";
	public static final String UID = "UID";
	public static final String CHANGED_DATE = "CHANGED_DATE";
	public static final String EXPIRE_DATE = "EXPIRE_DATE";
	public static final String TOPICS = "TOPICS";
	public static final String EXPRESSION = "EXPRESSION";
	public static final String SOURCE = "SOURCE";
	public static final String CONSUMERS = "CONSUMERS";
	public static final String IS_PAUSED = "IS_PAUSED";
	public static final String SUBSCRIPTION_ATTRIBUTES = "SUBSCRIPTION_ATTRIBUTES";
	
	private final String uid;
	private final GregorianCalendar changedDate;
	private final GregorianCalendar expireDate;
	private final Set<String> topics;
	private final Expression expression;
	private final ClientAddress source;
	private final Set<ClientAddress> consumers;
	private final boolean isPaused;
	private final Map<String, String> attributes;
	private final int hashcode;
	private final int sizeInBytes;

	private BasicSubscription(final String uid, final GregorianCalendar changedDate, final GregorianCalendar expireDate,
							  final Collection<String> topics, final Expression expression, final ClientAddress source,
							  final Collection<ClientAddress> consumers, final boolean isPaused, final Map<String,String> attributes) {
		Objects.requireNonNull(uid, "Cannot be initialized with a NULL uid!");
		// A uid of only whitespace is rejected, but surrounding whitespace on a valid uid is kept
		// as is.
		if(uid.trim().isEmpty()) { throw new IllegalArgumentException("Cannot be initialized with an Empty uid!"); }
		if(uid.length() > MetadataConstants.UID_MAX_LENGTH) { throw new IllegalArgumentException("Cannot be initialized with a uid longer than " + MetadataConstants.UID_MAX_LENGTH + " characters!"); }
		this.uid = uid;
		
		Objects.requireNonNull(changedDate, "Cannot be initialized with a NULL changed date!");
		this.changedDate = changedDate;
		
		Objects.requireNonNull(expireDate, "Cannot be initialized with a NULL expiration date!");
		this.expireDate = expireDate;
		
		Objects.requireNonNull(topics, "Cannot be initialized with a NULL set of Information topics!");
		// Duplicate topics collapse into one entry. An empty topic set is accepted, while
		// consumers below must not be empty.
		this.topics = new HashSet<>(topics.size());
		for(String topic : topics) {
			// The null check must come before length() to give the intended message instead of a
			// bare NullPointerException.
			Objects.requireNonNull(topic, "Cannot be initialized with a NULL topic!");
			if(topic.length() > MetadataConstants.TOPIC_MAX_LENGTH) { throw new IllegalArgumentException("Cannot be initialized with a topic longer than " + MetadataConstants.TOPIC_MAX_LENGTH + "!"); }
			this.topics.add(topic);
		}
		
		Objects.requireNonNull(expression, "Cannot be initialized with a NULL Expression!");
		this.expression = expression;
		
		Objects.requireNonNull(source, "Cannot be initialized with a NULL source!");
		this.source = source;
		
		Objects.requireNonNull(consumers, "Cannot be initialized with a NULL consumers list!");
		if(consumers.isEmpty()) { throw new IllegalArgumentException("Cannot be initialized with an empty consumers list!"); }
		this.consumers = new HashSet<>(consumers.size());
		for(ClientAddress consumer : consumers) { this.consumers.add(Objects.requireNonNull(consumer, "Cannot be initialized with a NULL consumer!")); }
		
		this.isPaused = isPaused;
		
		Objects.requireNonNull(attributes, "Cannot be initialized with a NULL attribute Map!");
		// Only attribute values are checked for null here.
		this.attributes = new HashMap<>(attributes.size());
		for(Entry<String,String> attribute : attributes.entrySet()) {
			this.attributes.put(
					attribute.getKey(),
					Objects.requireNonNull(attribute.getValue(), "Cannot be initialized with a NULL attribute value!")
			);
		}
		// The hash covers the same fields as equals(): expiry in whole seconds, topics,
		// expression, source, consumers and attributes. uid, changedDate and isPaused are left
		// out, so two subscriptions with different IDs or pause states can be equal. Every field
		// is final and the collections are private copies, so computing the hash once here stays
		// valid.
		this.hashcode = Objects.hash(
				TimeUnit.MILLISECONDS.toSeconds(this.expireDate.getTimeInMillis()),
				this.topics,
				this.expression,
				this.source,
				this.consumers,
				this.attributes
		);

		// This is an estimate, not a measured size. Strings count by char length and each date
		// counts by the number of decimal digits in its millisecond value. For example, a 36-char
		// UUID, two 13-digit times and a false pause flag (5 chars) give 36 + 13 + 13 + 5 = 67
		// before the expression, source, topics, consumers and attributes are added.
		int tempSize = this.uid.length() + 
				String.valueOf(this.changedDate.getTimeInMillis()).length() +
				String.valueOf(this.expireDate.getTimeInMillis()).length() +
				this.expression.estimateMemoryFootprintInBytes() +
				this.source.estimateMemoryFootprintInBytes();
		for(String topic : this.topics) { tempSize += topic.length(); }
		for(ClientAddress consumer : this.consumers) { tempSize += consumer.estimateMemoryFootprintInBytes(); }
		for(Entry<String,String> attribute : this.attributes.entrySet()) { tempSize += attribute.getKey().length() + attribute.getValue().length(); }
		// This adds 4 for "true" or 5 for "false".
		tempSize += String.valueOf(isPaused).length();
		this.sizeInBytes = tempSize;
	}

	@Override
	public String getID() { return uid; }
	
	@Override
	public Set<String> getTopics() { return Collections.unmodifiableSet(topics); }
	
	@Override
	public Set<ClientAddress> listConsumers() { return Collections.unmodifiableSet(consumers); }
	
	@Override
	public Expression getExpression() { return expression; }
	
	@Override
	public String getExpirationDateAsISO8601() { return TerminationTimeHelper.getDateAsISO8601(expireDate.getTime()); }
	
	@Override
	public long getExpirationDateAsMilliseconds() { return expireDate.getTimeInMillis(); }
	
	@Override
	public boolean isPaused() { return isPaused; }
	
	@Override
	public ClientAddress getSubscriptionSource() { return source; }
	
	@Override 
	public String getChangedDateAsISO8601() { return TerminationTimeHelper.getDateAsISO8601(changedDate.getTime()); }
	
	@Override
	public long getChangedDateAsMilliseconds() { return changedDate.getTimeInMillis(); }
	
	@Override
	public Set<String> listAttributeNames() { return Collections.unmodifiableSet(attributes.keySet()); }	
	
	@Override @SuppressWarnings("unchecked")
	public <T> T getAttribute(final String attributeName, final T defaultValue) {
		final String attribute = attributes.get(attributeName);
		// The stored String is returned only when the default is a String or null. For any other
		// default type the default comes back even if the attribute exists, which avoids handing a
		// String to a caller expecting another type.
		if(attribute != null && (defaultValue instanceof String || defaultValue == null)) { 
			return (T)attribute; 
		}else{
			return defaultValue;
		}
	}
	
	@Override
	public Object getAttribute(final String attributeName) { return attributes.get(attributeName); }
	
	@Override
	public Map<String, String> exportAttributesMap() { return new HashMap<>(attributes); }

	@Override
	public int estimateMemoryFootprintInBytes() { return sizeInBytes; }
	
	@Override
	public String toString() {
		StringBuilder report = new StringBuilder()
				.append("BasicSubscription\n")
				.append("UID: ").append(uid).append('\n')
				.append("Creation Date: ").append(getChangedDateAsISO8601()).append('\n')
				.append("Expiration Date: ").append(getExpirationDateAsISO8601()).append('\n')
				.append(expression)
				.append("Paused: ").append(isPaused).append('\n');
		
		report.append("Topics: ");
		for(String topic : topics) { report.append(topic).append(", "); }
		report.append('\n');
		
		report.append("Subscription Attributes:\n");
		for(Entry<String,String> attribute : attributes.entrySet()) {
			report.append(attribute.getKey()).append(" = ").append(attribute.getValue()).append('\n');
		}
		report.append('\n');
		
		report.append("Source: ").append(source).append('\n');
		
		report.append("Consumers:\n");
		for(ClientAddress consumer : consumers) { report.append(consumer); }
		report.append('\n');
		
		return report.toString();
	}

	@Override
	public byte[] getBytes() {
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MessagePacker packer = MessagePack.newDefaultPacker(out);
			writeMsgPack(packer);
			// Closing the packer flushes its buffered output into the stream. Reading the array
			// before this could miss the tail of the message.
			packer.close();
			return out.toByteArray();
		}catch(IOException e){
			throw new Data.DataBindingException("Error occurred serializing Expression: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void writeMsgPack(final MessagePacker packer) {
		// The field order written here must match readMsgPack exactly: marker, uid, expiry,
		// changed date, paused, expression, source, consumers, topics, attributes. Note that
		// expiry is written before the changed date.
		try{
			packer.packString(MESSAGE_PACK_MARKER); // Marker
			
			packer.packString(uid);
			// Expiry goes through its ISO 8601 string before being packed, while the changed date
			// below is packed straight from milliseconds.
			packer.packLong(TerminationTimeHelper.getMillisecondTime(getExpirationDateAsISO8601()));
			packer.packLong(getChangedDateAsMilliseconds());
			packer.packBoolean(isPaused);
			expression.writeMsgPack(packer);
			source.writeMsgPack(packer);
			
			packer.packArrayHeader(consumers.size());
			for(ClientAddress consumer : consumers) { consumer.writeMsgPack(packer); }
			
			packer.packArrayHeader(topics.size());
			for(String topic : topics) { packer.packString(topic); }
			
			packer.packMapHeader(attributes.size());
			for(Entry<String,String> entry : attributes.entrySet()) {
				packer.packString(entry.getKey()); packer.packString(entry.getValue());
			}
		}catch(IOException e){
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	public static Subscription readMsgPack(final MessageUnpacker unpacker) {
		try{
			// The marker is the first string, so bytes from another type are rejected before any
			// field is read.
			String marker = unpacker.unpackString(); // Marker check
			if(marker.equals(MESSAGE_PACK_MARKER)) {
				String id = unpacker.unpackString();
				long expire = unpacker.unpackLong();
				long changed = unpacker.unpackLong();
				boolean pause = unpacker.unpackBoolean();
				Expression exp = Expression.readMsgPack(unpacker);
				ClientAddress src = ClientAddress.readMsgPack(unpacker);
				
				int consumerCount = unpacker.unpackArrayHeader();
				Set<ClientAddress> consumers = new HashSet<ClientAddress>();
				for(int i = 0; i < consumerCount; i++) {
					consumers.add(ClientAddress.readMsgPack(unpacker));
				}
				
				int topicCount = unpacker.unpackArrayHeader();
				Set<String> topics = new HashSet<>();
				for(int i = 0; i < topicCount; i++) {
					topics.add(unpacker.unpackString());
				}
				
				int header = unpacker.unpackMapHeader();
				Map<String, String> attributes = new HashMap<>();
				for(int i = 0; i < header; i++) {
					attributes.put(unpacker.unpackString(), unpacker.unpackString());
				}
				// The constructor takes the changed date first, while the wire order has expiry
				// first. Its validation throws NullPointerException or IllegalArgumentException
				// unwrapped; for example, a zero-length consumers array fails there, not as a
				// DataBindingException.
				return new BasicSubscription(id, TerminationTimeHelper.getTerminationTime(changed), TerminationTimeHelper.getTerminationTime(expire),
						topics, exp, src, consumers, pause, attributes);
				
			}else{
				throw new Data.DataBindingException("Data is not of type BasicSubscription");
			}
		}catch(MessageInsufficientBufferException | EOFException e){
			throw new Data.DataBindingException("Reached end of file during parsing");
		}catch(MessageTypeException | MessageSizeException | IOException e){
			throw new Data.DataBindingException(e.getMessage());
		}
	}

	public static Subscription valueOf(byte[] msgpackBasicSubscriptionBytes) {
		// A null array throws NullPointerException and an empty one throws
		// IllegalArgumentException, both before any unpacker is created.
		if(Objects.requireNonNull(msgpackBasicSubscriptionBytes, "Cannot parse a NULL byte array into a BasicSubscription!").length == 0) {
			throw new IllegalArgumentException("Cannot parse an Empty byte array into a BasicSubscription!");
		}
		return readMsgPack(MessagePack.newDefaultUnpacker(msgpackBasicSubscriptionBytes));
	}

	@Override
	public String toJSONString() { return JSONValue.toJSONString(getJsonFieldMap()); }

	private Map<String,Object> getJsonFieldMap(){
		// The map is insertion ordered so CLASS comes out first and the JSON field order stays
		// fixed between calls.
		Map<String,Object> map = new LinkedHashMap<>();
		map.put(CLASS, getClass().getCanonicalName());
		map.put(UID, uid);
		map.put(CHANGED_DATE, getChangedDateAsISO8601());
		map.put(EXPIRE_DATE, getExpirationDateAsISO8601());
		// The sets are written as lists; valueOf(Map) reads these fields back as List.
		map.put(TOPICS, new ArrayList<>(topics));
		map.put(EXPRESSION, expression);
		map.put(SOURCE, source);
		map.put(CONSUMERS, new ArrayList<>(consumers));
		map.put(IS_PAUSED, isPaused);
		map.put(SUBSCRIPTION_ATTRIBUTES, new HashMap<>(attributes));
		return map;
	}

	@SuppressWarnings("unchecked")
	public static Subscription valueOf(String jsonBasicSubscriptionString) throws ParseException, URISyntaxException{
		Objects.requireNonNull(jsonBasicSubscriptionString, "Cannot parse a NULL JSON String into a BasicSubscription!");
		if(jsonBasicSubscriptionString.isEmpty()) { throw new IllegalArgumentException("Cannot parse an Empty JSON String into a BasicSubscription!"); }
		JSONParser parser = new JSONParser();
		Map<String,Object> map = (Map<String,Object>)parser.parse(jsonBasicSubscriptionString, new OrderedJSONContainerFactory());
		return valueOf(map);
	}
	
	@SuppressWarnings("unchecked")
	public static Subscription valueOf(Map<String,Object> map) throws URISyntaxException{
		Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a BasicSubscription!");
		if(map.isEmpty()) { throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a BasicSubscription!"); }
		
		Object className = map.get(CLASS);
		// Comparing from the constant side means a missing CLASS (null) is rejected rather than
		// throwing NullPointerException.
		if(!BasicSubscription.class.getCanonicalName().equals(className)) {
			throw new Data.DataBindingException(BasicSubscription.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
		}
		
		// These casts throw ClassCastException on wrongly typed fields. A missing IS_PAUSED fails
		// on unboxing and a missing CONSUMERS fails on size(), both as NullPointerException.
		String uid = (String)map.get(UID);
		String changedDateISO = (String)map.get(CHANGED_DATE);
		String expireDateISO = (String)map.get(EXPIRE_DATE);
		List<String> topics = (List<String>)map.get(TOPICS);
		Expression expression = Expression.valueOf((Map<String,Object>)map.get(EXPRESSION));
		ClientAddress source = ClientAddress.valueOf((Map<String,Object>)map.get(SOURCE));
		List<Map<String,Object>> consumersObj = (List<Map<String,Object>>)map.get(CONSUMERS);
		boolean isPaused = (Boolean)map.get(IS_PAUSED);
		Map<String,String> attributes = (Map<String,String>)map.get(SUBSCRIPTION_ATTRIBUTES);
		
		List<ClientAddress> consumers = new ArrayList<>(consumersObj.size());
		for(Map<String,Object> consumer : consumersObj) { consumers.add(ClientAddress.valueOf(consumer)); }
		
		GregorianCalendar changedDate = TerminationTimeHelper.getGregorianTime(changedDateISO);
		GregorianCalendar expireDate = TerminationTimeHelper.getGregorianTime(expireDateISO);
		return new BasicSubscription(uid, changedDate, expireDate, topics, expression, source, consumers, isPaused, attributes);
	}
	
	public void writeJSONString(Writer out) throws IOException { JSONValue.writeJSONString(getJsonFieldMap(), out); }
	
	@Override
	public int hashCode() { return hashcode; }
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		final BasicSubscription other = (BasicSubscription)obj;
		// Expiry is compared in whole seconds to match the hash. For example, 1700000000123 ms and
		// 1700000000999 ms are equal, while 1700000000999 ms and 1700000001000 ms are not. Any
		// field added here must also be added to the hash in the constructor.
		return Objects.equals(TimeUnit.MILLISECONDS.toSeconds(this.expireDate.getTimeInMillis()), TimeUnit.MILLISECONDS.toSeconds(other.expireDate.getTimeInMillis())) 
				&& Objects.equals(this.topics, other.topics)
				&& Objects.equals(this.expression, other.expression)
				&& Objects.equals(this.source, other.source)
				&& Objects.equals(this.consumers, other.consumers)
				&& Objects.equals(this.attributes, other.attributes);
	}

	@Override
	public Subscription pause(final boolean paused) {
		// This returns the same instance when the flag is unchanged. Otherwise it keeps uid and
		// changedDate, and the result equals this one because isPaused is outside equals().
		if(paused != isPaused) {
			return new BasicSubscription(uid, changedDate, expireDate, topics, expression, source, consumers, paused, attributes);
		} else { 
			return this; 
		}
	}

	/**
	 * Returns a new {@link Builder} for the specified parameters.
	 * 
	 * @param expression Wrapped {@link Expression} to create the {@link Builder} with
	 * @param source {@link ClientAddress} that will be the source of this Subscription
	 * @param consumer {@link ClientAddress} that will be the consumer of this Subscription
	 * @return A new {@link Builder} with all the specified initialization fields set
	 */
	public static Builder builder(final Expression expression, final ClientAddress source, final ClientAddress consumer) {
		return new Builder(expression, source, consumer); 
	}

	/**
	 * Returns a new {@link Builder} for the specified parameters.
	 * 
	 * @param expression Wrapped {@link Expression} to create the {@link Builder} with
	 * @param source {@link ClientAddress} that will be the source of this Subscription
	 * @param consumers Collection of {@link ClientAddress} instances that will be consumers of this Subscription
	 * @return A new {@link Builder} with all the specified initialization fields set
	 */
	public static Builder builder(final Expression expression, final ClientAddress source, final Collection<ClientAddress> consumers) {
		return new Builder(expression, source, consumers); 
	}

	/**
	 * Returns a new {@link Builder} for the specified parameters.
	 * 
	 * @param subscription Basic subscription to create the {@link Builder} from
	 * @return A new {@link Builder} with all the specified initialization fields set
	 */
	public static Builder builder(final Subscription subscription) {
		return new Builder(subscription); 
	}
	
	public static final class Builder {
		private String uid;
		/**
		 * The changed date is the moment this builder was made, not when build() runs. A builder
		 * copied from a subscription also gets the current time instead of the source's changed
		 * date.
		 */
		private GregorianCalendar changedDate = new GregorianCalendar();
		private GregorianCalendar expireDate;
		private Set<String> topics;
		private Expression expression;
		private ClientAddress source;
		private Set<ClientAddress> consumers;
		private boolean isPaused;
		private Map<String,String> attributes;

		/**
		 * Creates a new Basic Subscription builder.
		 * <br>
		 * Uses the following defaults for the internal parameters:
		 * <ul>
		 * <li>Expiration date is set to 1 year from now</li>
		 * <li>The list of topics is empty</li>
		 * <li>The map of attributes is empty</li>
		 * <li>Paused is set to false.</li>
		 * </ul>
		 * 
		 * @param expression Expression Information criteria expression
		 * @param source ClientAddress
		 * @param consumer ClientAddress 
		 */
		public Builder(final Expression expression, final ClientAddress source, final ClientAddress consumer) { this(expression, source, Collections.singleton(consumer)); }
		
		/**
		 * Creates a new Basic Subscription builder.
		 * <br>
		 * Uses the following defaults for the internal parameters:
		 * <ul>
		 * <li>Expiration date is set to 1 year from now</li>
		 * <li>The list of topics is empty</li>
		 * <li>The map of attributes is empty</li>
		 * <li>Paused is set to false.</li>
		 * </ul>
		 * 
		 * @param expression Expression Information criteria expression
		 * @param source ClientAddress
		 * @param consumers Collection of ClientAddresses
		 */
		public Builder(final Expression expression, final ClientAddress source, final Collection<ClientAddress> consumers) { 
			Objects.requireNonNull(consumers, "Cannot be initialized with a NULL consumers list!");
			
			// The default expiry of one year is computed when the builder is constructed.
			expireDate = TerminationTimeHelper.getTerminationTime("P1Y");
			this.expression = expression;
			topics = new HashSet<>();
			this.source = source;
			// The consumers are copied, so later changes to the caller's collection do not affect
			// this builder. A null element, such as from the single-consumer constructor, is only
			// rejected at build().
			this.consumers = new HashSet<>(consumers);
			isPaused = false;
			attributes = new HashMap<>(); 
		}
		
		/**
		 * Creates a new Information Subscription builder starting from a wrapped
		 * existing one from which all the initialization fields are copied over.
		 * 
		 * @param subscription The {@link Subscription} to use as a starting point
		 */
		@SuppressWarnings("unchecked")
		public Builder(Subscription subscription) {
			// Keeping the source ID means build() produces a subscription with the same uid unless
			// setId or generateNewId is called.
			uid = subscription.getID();
			expireDate = new GregorianCalendar();
			expireDate.setTimeInMillis(subscription.getExpirationDateAsMilliseconds());
			topics = new HashSet<>(subscription.getTopics());
			expression = subscription.getExpression();
			source = subscription.getSubscriptionSource();
			consumers = new HashSet<>(subscription.listConsumers());
			isPaused = subscription.isPaused();
			// The exported map is already a fresh copy, so builder edits do not reach the source
			// subscription.
			attributes = (Map<String,String>)subscription.exportAttributesMap();
		}
		
		/**
		 * Sets the unique identifier for the subscription.
		 * This identifier is not guaranteed to be assigned unless the underlying 
		 * implementation honors it.
		 * 
		 * @param uid Unique identifier to use
		 * @return Builder self reference
		 */
		public Builder setId(final String uid) {
			this.uid = uid;
			return this;
		}
		
		/**
		 * Create a new unique identifier for this Subscription.
		 * This identifier is not guaranteed to be assigned unless the underlying
		 * implementation honors it.
		 * 
		 * @return Builder self reference
		 */
		public Builder generateNewId() {
			// The UUID is made from two random longs, and its string form is always 36 characters.
			uid = new UUID(ThreadLocalRandom.current().nextLong(), ThreadLocalRandom.current().nextLong()).toString();
			return this;
		}

		/**
		 * Sets the expire date of this subscription based on either an ISO 8601
		 * date-time format string, or an ISO 8601 duration.
		 * <br>
		 * Example of arguments:
		 * <ul>
		 * <li>2018-06-01T22:31:46.230Z</li>
		 * <li>P1Y2M3DT4H5M6S</li>
		 * </ul>
		 * The duration arguments mean that the Subscription's expiration date
		 * is set to the specified 1 year, 2 months, 3 days, 4 hours, 5 minutes,
		 * and 6 seconds since now.
		 * 
		 * 
		 * @param expireDateOrDuration ISO 8601 string
		 * @return Builder self reference
		 */
		public Builder setExpireDate(final String expireDateOrDuration) {
			expireDate = TerminationTimeHelper.getTerminationTime(expireDateOrDuration);
			return this;
		}
		
		/**
		 * Sets the expire date of this subscription based on the value of milliseconds 
		 * since "The Epoch"
		 * 
		 * @return Builder self reference
		 */
		public Builder setExpireDate(final long expireDate) {
			this.expireDate = TerminationTimeHelper.getTerminationTime(expireDate);
			return this;
		}

		/**
		 * Sets the criteria expression for the subscription.
		 * 
		 * @param expression Expression for this subscription
		 * @return Builder self reference
		 */
		public Builder setExpression(final Expression expression) {
			this.expression = expression;
			return this;
		}

		/**
		 * Adds an information topic to the requested information topics in this
		 * subscription.
		 * 
		 * @param newTopic Information topic to add
		 * @return Builder self reference
		 */
		public Builder addTopic(final String newTopic) {
			this.topics.add(newTopic);
			return this;
		}
		
		/**
		 * Adds multiple information topics to the requested information topics 
		 * in this subscription.
		 * 
		 * @param topics A Collection of information topics to add.
		 * @return Builder self reference
		 */
		public Builder addAllTopics(final Collection<String> topics) {
			this.topics.addAll(topics);
			return this;
		}
		
		/**
		 * Removes an information topic to the requested information topics in this
		 * subscription.
		 * 
		 * @param topic Information topic to remove
		 * @return Builder self reference
		 */
		public Builder removeTopic(final String topic) {
			this.topics.remove(topic);
			return this;
		}
		
		/**
		 * Sets the requested information topics in this subscription.
		 * This method clobbers any previous topics that the builder may have
		 * already had set previously.
		 * 
		 * @param topics Collection of information topics
		 * @return Builder self reference
		 */
		public Builder setTopics(final Collection<String> topics) {
			Objects.requireNonNull(topics, "Cannot be initialized with a NULL set of Information topics!");
			this.topics = new HashSet<>(topics);
			return this;
		}

		/**
		 * Adds an attribute key and value to the subscription's list of attributes
		 * 
		 * @param attribute Name of attribute.
		 * @param value Value of attribute
		 * @return Builder self reference
		 */
		public Builder addAttribute(final String attribute, final String value) {
			this.attributes.put(attribute, value);
			return this;
		}

		/**
		 * Adds mapping of attribute keys and values to the subscription's map 
		 * of attributes
		 * 
		 * @param attributes Map of attributes
		 * @return Builder self reference
		 */
		public Builder addAllAttributes(final Map<String,String> attributes) {
			this.attributes.putAll(attributes);
			return this;
		}
		
		/**
		 * Removes attribute from the map of attributes
		 * based on the attribute's name
		 * 
		 * @param attribute String with the name of the attribute
		 * @return Builder self reference
		 */
		public Builder removeAttribute(final String attribute) {
			this.attributes.remove(attribute);
			return this;
		}
		
		/**
		 * Sets the map of arbitrary attributes to the provided map.
		 * <br>
		 * This clobbers any attributes that were previously set for this builder instance.
		 * 
		 * @param attributes Map of attribute keys and attribute values
		 * @return Builder self reference
		 */
		public Builder setAttributes(final Map<String,String> attributes) {
			Objects.requireNonNull(attributes, "Cannot be initialized with a NULL Map of attributes!");
			this.attributes = new HashMap<>(attributes);
			return this;
		}
		
		/**
		 * Sets the source of the subscription.
		 * 
		 * @param source ClientAddress
		 * @return Builder self reference
		 */
		public Builder setSource(final ClientAddress source) {
			this.source = source;
			return this;
		}
		
		/**
		 * Adds a consumer of the notifications for this Subscription.
		 * 
		 * @param consumer ClientAddress
		 * @return Builder self reference
		 */
		public Builder addConsumer(final ClientAddress consumer) {
			// Nothing is validated until build(); removing the last consumer makes build() throw
			// IllegalArgumentException.
			this.consumers.add(consumer);
			return this;
		}
		
		/**
		 * Adds a Collection of consumers of the notifications for this Subscription.
		 * 
		 * @param consumers Collection of consumers to add
		 * @return Builder self reference
		 */
		public Builder addAllConsumers(final Collection<ClientAddress> consumers) {
			this.consumers.addAll(consumers);
			return this;
		}
		
		/**
		 * Removes a consumer of the notifications for this Subscription.
		 * 
		 * @param consumer ClientAddress to remove
		 * @return Builder self reference
		 */
		public Builder removeConsumer(final ClientAddress consumer) {
			this.consumers.remove(consumer);
			return this;
		}
		
		/**
		 * Sets the consumers of the notifications for this Subscription.
		 * This method clobbers any previous consumers that the builder may have
		 * already had set previously.
		 * 
		 * @param consumers Collection of consumers
		 * @return Builder self reference
		 */
		public Builder setConsumers(final Collection<ClientAddress> consumers) {
			Objects.requireNonNull(consumers, "Cannot be initialized with a NULL consumers list!");
			this.consumers = new HashSet<>(consumers);
			return this;
		}
		
		/**
		 * Sets the paused flag of the notifications for this Subscription.
		 * 
		 * @param paused boolean flag
		 * @return Builder self reference
		 */
		public Builder setPaused(final boolean paused) {
			this.isPaused = paused;
			return this;
		}

		/**
		 * Creates a new {@link Subscription} implementation instance using this 
		 * {@link Builder}'s parameters.
		 * <br>
		 * If a Subscription unique identifier was not set before calling this method
		 * then a new random identifier will be assigned to the new Subscription.
		 * <br>
		 * The Builder will not check for the validity of the resulting Subscription,
		 * it's the job of the Subscription implementation to check it's own 
		 * internal consistency.
		 * This allows the {@link #build()} method to be called multiple times
		 * to get multiple {@link Subscription} instances that are identical.
		 * <br>
		 * Or.. this method could be used as a form a cloning to create many similar 
		 * yet different Subscriptions using this builder's {@link #setExpireDate(String)},
		 * {@link #setAttributes(Map)}, {@link #setConsumers(Collection)} and 
		 * {@link #setTopics(Collection)} methods in a single chain call to build a similar
		 * Subscription that has a unique ID.
		 * 
		 * @return {@link Subscription} built from the specified parameters in this{@link BasicSubscription.Builder}
		 */
		public Subscription build() {
			// The generated ID is stored in the builder, so every later build() call reuses it
			// until setId or generateNewId changes it.
			if(uid == null) {
				uid = new UUID(ThreadLocalRandom.current().nextLong(), ThreadLocalRandom.current().nextLong()).toString();
			}
			// The constructor copies every collection, so later edits to this builder do not
			// change subscriptions already built.
			return new BasicSubscription(uid, changedDate, expireDate, topics, expression, source, consumers, isPaused, attributes);
		}
	}
}
