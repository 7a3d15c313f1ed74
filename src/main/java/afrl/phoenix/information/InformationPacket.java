package afrl.phoenix.information;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Data;
import afrl.phoenix.core.ExpiringElement;
import afrl.phoenix.core.ExpiringElementSetter;
import afrl.phoenix.core.PrioritizedElement;
import afrl.phoenix.framework.AttributeValueRetriever;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.util.OrderedJSONContainerFactory;
import afrl.phoenix.util.TerminationTimeHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
 * Wraps around an Information and includes Priority, Expiration
 * and Source information. Also includes a Collection of consumers
 * of the message.
 * 
 */
public final class InformationPacket<M extends Message> implements AttributeValueRetriever, Data, PrioritizedElement, ExpiringElement, ExpiringElementSetter
{
	public static final String MESSAGE_PACK_MARKER = "IPK";
	
	// JSON Field Names
	public static final String CLASS = "CLASS";
	public static final String INFORMATION = "INFORMATION";
	public static final String INFORMATION_CLASS_NAME = "INFORMATION_CLASS_NAME";
	public static final String CONSUMERS = "CONSUMERS";
	public static final String SOURCE = "SOURCE";
	public static final String PRIORITY = "PRIORITY";
	public static final String EXPIRE_DATE = "EXPIRE_DATE";
	public static final String TIMESTAMP = "TIMESTAMP";
	
	/**
	 * These names are answered by the packet itself in getAttribute instead of being passed on to
	 * the Information.
	 */
	public static final Collection<String> RESERVED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(SOURCE, PRIORITY, EXPIRE_DATE, TIMESTAMP)));
	
	/* Data Volume InformationUnit Specific Attributes */
	public static final String DATA_ARCHIVE_URI = "DATA_ARCHIVE_URI";
	public static final String DATA_ARCHIVE_MIME = "DATA_ARCHIVE_MIME";
	
	public static final String NIMBLE_PACKET_JSON = "application/afrl-nimble-packet+json";
	public static final String NIMBLE_PACKET_BINARY = "application/afrl-nimble-packet";
	
	public static final String PKT = "pkt";
	
	public static enum SerializeOption { COMPLETE, WITHOUT_CONSUMERS };
	
	// Empty Collection
	private static final Collection<ClientAddress> NO_CONSUMERS = Collections.emptyList();
	// 1 year, default lifetime for Data without an explicit Expiration Date
	private static final long EXPIRATION_INCREMENT = TimeUnit.DAYS.toMillis(365);
	
	// Information
	private final Information<M> information;
	
	// Source Information
	private final ClientAddress source;
	
	// QoS
	private final Set<ClientAddress> consumers = new HashSet<>();
	/**
	 * Priority and expiration are atomics so they can be changed after construction. The consumer
	 * set is a plain HashSet with no locking here.
	 */
	private final AtomicInteger priority = new AtomicInteger(0);
	private final AtomicLong millisecondExpirationDate = new AtomicLong();
	
	// Timestamp
	private final long nanoTimestamp;
	
	private static final int FINAL_FIELDS_SIZE = 20;
		
	/**
	 * Constructor specifying the source and information for this network message
	 * 
	 * @param source
	 * @param information
	 */
	public InformationPacket(ClientAddress source, Information<M> information)
	{
		// The default expiry is one year from now: currentTimeMillis() + 31,536,000,000 ms.
		this(source, information, 0, System.currentTimeMillis() + EXPIRATION_INCREMENT, NO_CONSUMERS);
	}
	
	/**
	 * Constructor specifying the source, information and timestamp for this network message
	 * 
	 * @param source
	 * @param information
	 * @param nanoTimestamp
	 */
	public InformationPacket(ClientAddress source, Information<M> information, long nanoTimestamp)
	{
		// This form keeps the caller's timestamp (zero allowed, negative rejected). Priority stays
		// 0 and the consumer set stays empty.
		super();
		
		this.source = Objects.requireNonNull(source, "Cannot be initialized with a NULL source!");
		this.information = Objects.requireNonNull(information, "Cannot be initialized with a NULL information!");
		
		if (nanoTimestamp < 0)
			throw new IllegalArgumentException("Cannot be initialized with a negative timestamp!");
		this.nanoTimestamp = nanoTimestamp;
		this.millisecondExpirationDate.set(System.currentTimeMillis() + EXPIRATION_INCREMENT);
	}
	
	/**
	 * Constructor
	 * 
	 * @param source
	 * @param information
	 * @param priority
	 * @param millisecondExpirationDate
	 * @param consumers
	 */
	private InformationPacket(ClientAddress source, Information<M> information, int priority, long millisecondExpirationDate, Collection<ClientAddress> consumers)
	{
		this.source = Objects.requireNonNull(source, "Cannot be initialized with a NULL source!");
		this.information = Objects.requireNonNull(information, "Cannot be initialized with a NULL information!");
		
		if (millisecondExpirationDate < 0)
			throw new IllegalArgumentException("Cannot be initialized with a negative Expiration Date!");
		this.millisecondExpirationDate.set(millisecondExpirationDate);
		this.priority.set(priority);
		
		// Generate timestamp
		nanoTimestamp = System.nanoTime();
		
		// A null collection means no consumers. Duplicates collapse because the target is a
		// HashSet.
		if (consumers != null) this.consumers.addAll(consumers);
	}
	
	/**
	 * @return Retrieves the Source of the EncapsulatedMessage
	 */
	public ClientAddress getSource()
	{
		return source;
	}
	
	/**
	 * @return The encapsulated Information generating this Packet
	 */
	public Information<M> getInformation()
	{
		return information;
	}
	
	/**
	 * @return the nanoTimestamp
	 */
	public long getTimestamp() 
	{
		return nanoTimestamp;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAttribute(String attributeName, T defaultValue)
	{
		switch (attributeName)
		{
			case SOURCE:
				// A non-null default of a different type is returned as-is instead of the reserved
				// value. A null default always yields the reserved value.
				return (defaultValue instanceof ClientAddress || defaultValue == null) ? (T)getSource() : defaultValue;
			case PRIORITY:
				// Priority is boxed as Long here so a Long default gets a Long back; the
				// single-argument getAttribute returns it as Integer.
				return (Long.class.isInstance(defaultValue) || defaultValue == null) ? (T)Long.valueOf(getPriority()) : defaultValue;
			case EXPIRE_DATE:
				return (Long.class.isInstance(defaultValue) || defaultValue == null) ? (T)Long.valueOf(getExpirationDateAsMilliseconds()) : defaultValue;
			case TIMESTAMP:
				return (Long.class.isInstance(defaultValue) || defaultValue == null) ? (T)Long.valueOf(getTimestamp()) : defaultValue;
			default:
				// Names outside RESERVED_ATTRIBUTES fall through to the Information. A reserved
				// name always resolves to the packet's own field, even if the Information has an
				// attribute of that name.
				return information.getAttribute(attributeName, defaultValue);
		}
	}

	@Override
	public Object getAttribute(String attributeName)
	{
		switch (attributeName)
		{
			case SOURCE:
				return getSource();
			case PRIORITY:
				return Integer.valueOf(getPriority());
			case EXPIRE_DATE:
				return Long.valueOf(getExpirationDateAsMilliseconds());
			case TIMESTAMP:
				return Long.valueOf(getTimestamp());
			default:
				return information.getAttribute(attributeName);
		}
	}

	@Override
	public Set<String> listAttributeNames()
	{
		// The reserved names are added into the set returned by the Information, so that set must
		// be modifiable.
		Set<String> attributes = information.listAttributeNames();
		attributes.addAll(RESERVED_ATTRIBUTES);
		return attributes;
	}

	@Override
	public Map<String, Object> exportAttributesMap()
	{
		throw new UnsupportedOperationException("exportAttributesMap not supported for InformationPacket!");
	}
	
	/**
	 * Adds a new consumer to the consumers Collection
	 * 
	 * @param consumer
	 */
	public void addConsumer(ClientAddress consumer)
	{
		consumers.add(consumer);
	}
	
	/**
	 * Adds a Collection of new consumers to the consumers Collection
	 * 
	 * @param consumers
	 */
	public void addConsumers(Collection<ClientAddress> consumers)
	{
		if (consumers != null) this.consumers.addAll(consumers);
	}
	
	/**
	 * Returns a Copy of the current list of consumers of this message
	 * 
	 * @return
	 */
	public Set<ClientAddress> listConsumers()
	{
		return new HashSet<ClientAddress>(consumers);
	}
	
	/**
	 * Returns an Iterator over the consumers
	 * @return
	 */
	public Iterator<ClientAddress> getConsumerIterator()
	{
		// This iterates the live set, so Iterator.remove() removes consumers from this packet.
		// listConsumers() returns a copy instead.
		return consumers.iterator();
	}
	
	/**
	 * Removes a consumer from the consumers Collection
	 * 
	 * @param consumer
	 * @return
	 */
	public boolean removeConsumer(ClientAddress consumer)
	{
		return consumers.remove(consumer);
	}
	
	/***
	 * Clears the collection of consumers
	 */
	public void clearConsumers()
	{
		consumers.clear();
	}
	
	/**
	 * Returns if the collection of consumers is empty
	 * 
	 * @return
	 */
	public boolean isConsumerListEmpty()
	{	
		return consumers.isEmpty();
	}

	@Override
	public int estimateMemoryFootprintInBytes()
	{
		int consumersSize = 0;
		for (ClientAddress consumer : consumers)
			consumersSize += consumer.estimateMemoryFootprintInBytes();
		// FINAL_FIELDS_SIZE is a fixed allowance added on top of the summed estimates of the
		// Information, source and consumers.
		return information.estimateMemoryFootprintInBytes() + source.estimateMemoryFootprintInBytes() + consumersSize + FINAL_FIELDS_SIZE;
	}

	@Override
	public byte[] getBytes() 
	{
		return getBytes(SerializeOption.COMPLETE);
	}
	
	/**
	 * Get the bytes of this {@code InformationPacket} while specifying which
	 * serialize operation is to be performed 
	 * @param serializeOption - whether to write {@link ClientAddress}es in consumers field or not 
	 * @return - byte array of serialized data
	 */
	public byte[] getBytes(SerializeOption serializeOption)
	{
		try 
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			final MessagePacker packer = MessagePack.newDefaultPacker(out);
			writeMsgPack(packer, serializeOption);
			// Closing flushes the packer's buffer into out, so it must come before toByteArray(),
			// or the array may be incomplete.
			packer.close();

			return out.toByteArray();
		} 
		catch (final IOException e)
		{
			throw new DataBindingException("Error occurred serializing InformationPacket: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void writeMsgPack(final MessagePacker packer)
	{
		writeMsgPack(packer, SerializeOption.COMPLETE);
	}
	
	/**
	 * Pack 
	 * @param packer
	 * @param serializeOption
	 */
	private void writeMsgPack(final MessagePacker packer, SerializeOption serializeOption)
	{
		try
		{
			// This layout must stay in step with readMsgPack. The nano timestamp is not part of
			// it.
			packer.packString(MESSAGE_PACK_MARKER);
			packer.packInt(priority.get());
			packer.packLong(millisecondExpirationDate.get());

			packer.packString(information.getClass().getCanonicalName());

			information.writeMsgPack(packer);

			source.writeMsgPack(packer);
			
			switch (serializeOption)
			{
				case WITHOUT_CONSUMERS:
					// An empty array header keeps the layout identical, so readers decode zero
					// consumers instead of failing.
					packer.packArrayHeader(0);
					break;
				default:
					packer.packArrayHeader(consumers.size());

					for (final ClientAddress address : consumers) address.writeMsgPack(packer);

					break;
			}
		} 
		catch (final IOException e)
		{
			throw new DataBindingException(e.getMessage());
		}
	}

	/**
	 * Reads a Message from a message pack reader and returns it
	 * 
	 * @param unpacker
	 * @return
	 */
	public static <M extends Message> InformationPacket<M> readMsgPack(final MessageUnpacker unpacker)
	{
		try
		{
			// Check if message is a InformationPacket
			if (unpacker.unpackString().equals(MESSAGE_PACK_MARKER))
			{
				// Fields are read in exactly the order writeMsgPack writes them: priority,
				// expiration, Information class name, Information body, source, then the consumer
				// array. Changing one side without the other misaligns every later field.
				final int priority = unpacker.unpackInt();

				final long millisecondExpirationDate = unpacker.unpackLong();

				// The class name must resolve to an Information type before its static
				// readMsgPack(MessageUnpacker) is looked up and invoked.
				final Class<?> klass = loadInformationClass(unpacker.unpackString());
				final Method method = klass.getMethod("readMsgPack", MessageUnpacker.class);
				@SuppressWarnings("unchecked") // Checked Dynamically by
												// reflection
				final Information<M> info = (Information<M>) method.invoke(null, unpacker);

				final ClientAddress source = ClientAddress.readMsgPack(unpacker);

				final int consumerCount = unpacker.unpackArrayHeader();
				final Set<ClientAddress> consumers = new HashSet<>();
				for (int i = 0; i < consumerCount; i++)
					consumers.add(ClientAddress.readMsgPack(unpacker));

				// No timestamp is serialized, so the private constructor gives a decoded packet a
				// fresh System.nanoTime() rather than the sender's value.
				return new InformationPacket<>(source, info, priority, millisecondExpirationDate, consumers);
			}
		} 
		catch (MessageInsufficientBufferException | EOFException e)
		{
			// Occurs when reading beyond the end of the byte array
			throw new DataBindingException("Reached end of file during parsing");
		} 
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException | ClassNotFoundException | MessageTypeException | MessageSizeException | IOException e)
		{
			// These all represent errors in accessing the readMsgPack(), 
			// Information cast, or the Class.forName() methods, and will all
			// be resolved more or less equally
			throw new DataBindingException(e.getMessage());
		}
		throw new DataBindingException("Data is not of type InformationPacket");
	}
	
	/**
	 * Loads the named class without initializing it and ensures it is an {@link Information} type
	 * 
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	private static Class<?> loadInformationClass(String className) throws ClassNotFoundException
	{
		// The class is loaded without initialization, and the Information check runs before any of
		// its code is reached. Its static initializers run only once readMsgPack or valueOf is
		// invoked on it.
		final Class<?> klass = Class.forName(className, false, InformationPacket.class.getClassLoader());
		if (!Information.class.isAssignableFrom(klass))
			throw new DataBindingException(className + " is not of type " + Information.class.getCanonicalName());
		return klass;
	}
	
	/**
	 * Instantiates an {@code InformationPacket} provided complete byte array containing a valid
	 * msgpack serialization of an {@code InformationPacket}
	 * @param msgpackInforamtionPacketBytes - valid msgpack serialization of an {@code InformationPacket} 
	 * @return - instantiated {@code InformationPacket}
	 */
	public static <M extends Message> InformationPacket<M> valueOf(byte[] msgpackInforamtionPacketBytes)
	{
		Objects.requireNonNull(msgpackInforamtionPacketBytes, "Cannot parse a NULL byte array into an InformationPacket!");
		if (msgpackInforamtionPacketBytes.length == 0)
			throw new IllegalArgumentException("Cannot parse an Empty byte array into an InformationPacket!");
		
		// Only the first packet in the array is decoded; any trailing bytes are not examined.
		return readMsgPack(MessagePack.newDefaultUnpacker(msgpackInforamtionPacketBytes));
	}
	
	@Override
	public String toJSONString()
	{
		return JSONValue.toJSONString(getJsonFieldMap(true));
	}
	
	/**
	 * Retrieves the JSON String representation
	 * 
	 * @param serializeOption
	 * @return
	 */
	public String toJSONString(SerializeOption serializeOption)
	{	
		// Any option other than WITHOUT_CONSUMERS includes the consumer list.
		return JSONValue.toJSONString(getJsonFieldMap(serializeOption != SerializeOption.WITHOUT_CONSUMERS));
	}
	
	/**
	 * Fills the provided {@link Writer} with a JSON String representation of 
	 * this {@link java.util.Map}. Note that this does NOT used a 
	 * {@link java.io.BufferedWriter}, so it is your responsibility to be sure,
	 * if you need improved performance in this case, to wrap the provided
	 * {@code out} {@link Writer} if needed.
	 * @param out - the {@link Writer} to be filled with this {@link Map}'s JSON
     * String representation.
	 * @throws IOException - if an IO-Error occurs.
	 */
	public void writeJSONString(Writer out) throws IOException
	{
		JSONValue.writeJSONString(getJsonFieldMap(true), out);
	}

	private Map<String, Object> getJsonFieldMap(boolean includeConsumers)
	{
		// LinkedHashMap keeps the output field order fixed: CLASS, INFORMATION,
		// INFORMATION_CLASS_NAME, CONSUMERS, SOURCE, PRIORITY, EXPIRE_DATE. TIMESTAMP is not
		// written.
		final Map<String, Object> map = new LinkedHashMap<>();

		map.put(CLASS, this.getClass().getCanonicalName());
		map.put(INFORMATION, information);
		map.put(INFORMATION_CLASS_NAME, information.getClass().getCanonicalName());

		if (includeConsumers) map.put(CONSUMERS, new ArrayList<>(consumers));

		map.put(SOURCE, source);
		map.put(PRIORITY, getPriority());
		map.put(EXPIRE_DATE, getExpirationDateAsMilliseconds());
		
        return map;
	}
	
    
    /**
     * Instantiates a {@link InformationPacket} based on a valid JSON
     * representation of the same produced by {@link InformationPacket#toJSONString()}.
     * @param jsonInformationPacketCharSequence - valid JSON String representation.
     * @return
     */
    public static <M extends Message> InformationPacket<M> valueOf(CharSequence jsonInformationPacketCharSequence)
    {
        Objects.requireNonNull(jsonInformationPacketCharSequence, "Cannot parse a NULL JSON String into a InformationPacket!");
        if (jsonInformationPacketCharSequence.length() == 0) throw new IllegalArgumentException("Cannot parse an Empty JSON CharSequence into a InformationPacket!");
        
        final String jsonInformationPacketString = jsonInformationPacketCharSequence.toString();
        if (jsonInformationPacketString.trim().isEmpty()) throw new IllegalArgumentException("Cannot parse an Empty JSON String into a InformationPacket!");
        
        try
        {
            JSONParser parser = new JSONParser();
            @SuppressWarnings("unchecked")  // We don't know the generic types ahead of time
            Map<String, Object> map = (Map<String, Object>) parser.parse(jsonInformationPacketString, new OrderedJSONContainerFactory());
            
            return valueOf(map);
        }
        catch (ParseException e)
        {
            throw new DataBindingException(InformationPacket.class.getCanonicalName() + " class cannot decode from provided String!", e);
        }
    }

    public static <M extends Message> InformationPacket<M> valueOf(Map<String, Object> map)
    {
    	Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a InformationPacket!");
        if (map.isEmpty()) throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a InformationPacket!");

        Object className = map.get(CLASS);
        if (!InformationPacket.class.getCanonicalName().equals(className))
            throw new DataBindingException(ClientAddress.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());

        String infoClassName = (String) map.get(INFORMATION_CLASS_NAME);
        // INFORMATION and SOURCE must be JSON objects and CONSUMERS a list of objects, or these
        // casts throw ClassCastException.
        Map<String, Object> informationObj = (Map<String, Object>) map.get(INFORMATION);
        Map<String, Object> sourceObj = (Map<String, Object>) map.get(SOURCE);
        List<Map<String,Object>> consumersObj = (List<Map<String,Object>>) map.get(CONSUMERS);
        // PRIORITY and EXPIRE_DATE must be present; a missing one is null here and fails at
        // intValue()/longValue() below. A missing CONSUMERS is fine: null becomes an empty
        // consumer set.
        Number priority = (Number) map.get(PRIORITY);
        Number expirationDate = (Number) map.get(EXPIRE_DATE);
        
        try
        {
            ClientAddress source = ClientAddress.valueOf(sourceObj);
            
            List<ClientAddress> consumers = null;
            if (consumersObj != null) 
            {
            	consumers = new ArrayList<>(consumersObj.size());
	            for (Map<String,Object> consumer : consumersObj) consumers.add(ClientAddress.valueOf(consumer));
            }
            
            Class<?> infoClass = loadInformationClass(infoClassName);
            Method m = infoClass.getMethod("valueOf", Map.class);
            @SuppressWarnings("unchecked")  // Checked dynamically by reflection
            final Information<M> info = (Information<M>) m.invoke(null, informationObj);
            
            // TIMESTAMP is never read from JSON, so the rebuilt packet is stamped with the current
            // System.nanoTime().
            return new InformationPacket<>(source, info, priority.intValue(), expirationDate.longValue(), consumers);
        }
        catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException e)
        {
            throw new DataBindingException(InformationPacket.class.getCanonicalName() + " class cannot decode from provided JSON field Map representation!", e);
        }
    }

	@Override
	public int getPriority()
	{
		return priority.get();
	}

	@Override
	public void setPriority(int priority)
	{
		this.priority.set(priority);
	}

	@Override
	public String getExpirationDateAsISO8601()
	{
		return TerminationTimeHelper.getDateAsISO8601(TerminationTimeHelper.getTerminationTime(millisecondExpirationDate.get()).getTime());
	}
	
	@Override
	public void setExpireDate(String expireDateOrDuration)
	{
		millisecondExpirationDate.set(TerminationTimeHelper.getMillisecondTime(expireDateOrDuration));
	}

	@Override
	public void setExpireDate(long expireDateAsMilliseconds)
	{
		if (expireDateAsMilliseconds < 0) throw new IllegalArgumentException("Cannot be assigned a negative Expiration Date!");
		millisecondExpirationDate.set(expireDateAsMilliseconds);
	}
	
	@Override
	public long getExpirationDateAsMilliseconds()
	{
		return millisecondExpirationDate.get();
	}
	
	@Override
	public String toString()
	{
		return toJSONString();
	}

	@Override
	public int hashCode()
	{
		// The same fields as equals, with the timestamp excluded from both. Consumers are mutable,
		// so changing them while the packet is a key in a hash-based collection changes its hash.
		return Objects.hash(information, 
							source, 
							consumers, 
							priority.get(), 
							millisecondExpirationDate.get());
	}

	@SuppressWarnings("unchecked") // Checked by runtime exception in casting, then Class casting check
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		
		final InformationPacket<M> other = (InformationPacket<M>) obj;
		
		// Two packets with different timestamps can still be equal.
		return Objects.equals(information, other.information)
							   && Objects.equals(source, other.source)
							   && Objects.equals(consumers, other.consumers)
							   && Objects.equals(getPriority(), other.getPriority())
							   && Objects.equals(getExpirationDateAsMilliseconds(), other.getExpirationDateAsMilliseconds());
	}
	
	/**
	 * This object is equivalent to the specified object (obj) if:
	 * 
	 * 1. They have the same Information object 2. They have the same source
	 * 3. They have the same priority 4. They have the same expiration date
	 * 
	 * Consumers are not taken into account
	 * 
	 * @param obj
	 * @return boolean for equality test
	 */
	@SuppressWarnings("unchecked") // Checked by runtime exception in casting, then Class casting check
	public boolean equalsIgnoringConsumers(Object obj)
	{
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		
		final InformationPacket<M> other = (InformationPacket<M>) obj;
		
		return Objects.equals(information, other.information)
						 && Objects.equals(source, other.source)
						 && Objects.equals(getPriority(), other.getPriority())
						 && Objects.equals(getExpirationDateAsMilliseconds(), other.getExpirationDateAsMilliseconds());
	}
	
	/**
	 * Static Constructor for Builder
	 */
	public static <M extends Message> Builder<M> builder(ClientAddress source, Information<M> information)
	{
		return new Builder<>(source, information);
	}
	
	/**
	 * This class is responsible for Constructing InformationPacket Instances
	 */
	public static final class Builder<M extends Message>
	{
		// Source Information
		private final ClientAddress source;
		
		// Information
		private final Information<M> information;

		// QoS
		private int priority = 0;
		/**
		 * The default expiry is fixed when the Builder is created, not when build() runs.
		 */
		private long millisecondExpirationDate = System.currentTimeMillis() + EXPIRATION_INCREMENT;
		private Collection<ClientAddress> consumers = NO_CONSUMERS;
		
		public Builder(ClientAddress source, Information<M> information)
		{
			this.source = Objects.requireNonNull(source, "Cannot be initialized with a NULL source!");
			this.information = Objects.requireNonNull(information, "Cannot be initialized with NULL information!");
		}

		public Builder<M> setPriority(int priority)
		{
			this.priority = priority;
			return this;
		}

		public Builder<M> setExpireDate(String expireDateOrDuration)
		{
			// No negative check happens here; the constructor rejects a negative value at build().
			this.millisecondExpirationDate = TerminationTimeHelper.getMillisecondTime(expireDateOrDuration);
			return this;
		}

		public Builder<M> setExpireDate(long expireDateAsMilliseconds)
		{
			if (expireDateAsMilliseconds < 0) throw new IllegalArgumentException("Cannot be assigned a negative Expiration Date!");
			this.millisecondExpirationDate = expireDateAsMilliseconds;
			return this;
		}

		public Builder<M> addConsumer(ClientAddress consumer)
		{
			// The reference comparison detects the shared unmodifiable empty list, which is
			// replaced by a private HashSet on the first add.
			if (consumers == NO_CONSUMERS) consumers = new HashSet<>();
			consumers.add(consumer);
			return this;
		}

		public Builder<M> addConsumers(Collection<ClientAddress> consumers)
		{
			if (this.consumers == NO_CONSUMERS) this.consumers = new HashSet<>();
			// A null collection throws here, unlike InformationPacket.addConsumers, which ignores
			// null.
			this.consumers.addAll(consumers);
			return this;
		}

		public InformationPacket<M> build()
		{
			return new InformationPacket<>(source, information, priority, millisecondExpirationDate, consumers);
		}
		
	}
}
