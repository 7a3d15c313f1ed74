/*
 * Routes information packets to output channel IDs by matching packet attributes against an
 * ordered list of typed rules, and falls back to a default channel when no rule matches. The
 * policy holds an immutable Definition, built either directly or by decoding JSON. selectChannel
 * walks the Definition's Rule list in order and picks the first rule whose expected value equals
 * the packet's attribute value of that type. Definition gathers every rule's channel name plus the
 * default into the set of channels a caller must supply. Definition and Rule each serialize to
 * JSON maps tagged with their class name, and decoding checks that name before rebuilding the
 * objects through their validating constructors.
 */
package afrl.phoenix.framework.managers.output;

import afrl.phoenix.core.Data;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.msgpack.core.MessagePacker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both fields are final and Definition exposes only unmodifiable views, so repeated selectChannel
 * calls always see the same rules in the same order.
 */
public final class PacketAttributeRoutingPolicy<O extends Message> implements RoutingPolicy<O> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PacketAttributeRoutingPolicy.class);
    
    /**
     * Type tags are matched exactly and case-sensitively by the switch statements in
     * selectChannel, Rule.getJsonFieldMap and Rule.valueOf(Map), and any other tag falls to their
     * default branches.
     */
    public static final String STRING_ATTRIBUTE = "STRING";
    public static final String LONG_ATTRIBUTE = "LONG";
    public static final String DOUBLE_ATTRIBUTE = "DOUBLE";
    public static final String BOOLEAN_ATTRIBUTE = "BOOLEAN";
    
    private final Definition policyDefinition;
    /**
     * Built once in the constructor, because the Definition cannot change afterwards, so toString
     * can return it without rebuilding.
     */
    private final String policyReport;
    
    public PacketAttributeRoutingPolicy(Definition policyDefinition) {
        Objects.requireNonNull(policyDefinition, "PacketAttributeRoutingPolicy cannot be initialized with NULL Definition!");
        this.policyDefinition = policyDefinition;
        
        //Generate output report detailing the policy for debugging
        this.policyReport = new StringBuilder()
                .append("RoutingPolicy: ").append(this.getClass()).append("\n")
                .append("Rules map InformationPacket attribute values to OutputChannel IDs. \n")
                .append("Searches the Rule list for the proper channel name, and selects the first match found. \n")
                .append("Otherwise returns the default channel name.\n")
                .append(this.policyDefinition.toJSONString()).append('\n')
                .toString();
    }
        
    /**
     * Returns the channel of the first matching rule, or the default channel. Example: with rules
     * [(priority, LONG, 1 -> "fast"), (type, STRING, "alert" -> "alerts")], a packet with priority
     * 1 and type "ALERT" gets "fast", because the loop stops at the first match even though the
     * second rule also matches case-insensitively.
     */
    public String selectChannel(InformationPacket<O> info) {
        //Default to the empty string.
        String channelId = "";
        
        //Iterate through each rule until a rule matches the attribute value
        Iterator<PacketAttributeRoutingPolicy.Definition.Rule> ruleList = this.policyDefinition.listRules().iterator();
        // The empty string serves as the "no match yet" marker, so the loop ends at the first
        // matching rule whose channel name is non-empty; a matching rule with an empty channel
        // name does not stop the search.
        while (channelId.isEmpty() && ruleList.hasNext()) {
            PacketAttributeRoutingPolicy.Definition.Rule rule = ruleList.next();
            
            //Select the Output Channel ID according to the rule if the rule matches the packet attribute value
            switch(rule.getAttributeValueType()) {
                case PacketAttributeRoutingPolicy.STRING_ATTRIBUTE :
                    String stringAttributeValue = info.getAttribute(rule.getAttributeName(),"");
                    // The comparison ignores case, so "Alert" matches a rule value of "alert". The
                    // empty string is passed as the fallback here, so a rule expecting "" matches
                    // whenever that fallback comes back.
                    if (stringAttributeValue.equalsIgnoreCase(rule.getStringAttributeValue())) {
                        channelId = rule.getChannelName();
                    }
                    break;
                case PacketAttributeRoutingPolicy.LONG_ATTRIBUTE :
                    Long longAttributeValue = info.getAttribute(rule.getAttributeName(), Long.valueOf(0));
                    // A rule expecting 0 matches whenever the 0 fallback comes back. A LONG-tagged
                    // rule built through the String constructor has a null expected value, so
                    // equals is false and that rule never matches.
                    if (longAttributeValue.equals(rule.getLongAttributeValue())) {
                        channelId = rule.getChannelName();
                    }
                    break;
                case PacketAttributeRoutingPolicy.DOUBLE_ATTRIBUTE :
                    Double doubleAttributeValue = info.getAttribute(rule.getAttributeName(), Double.valueOf(0));
                    // Double.equals compares bit patterns, so NaN matches NaN, while 0.0 and -0.0
                    // do not match each other.
                    if (doubleAttributeValue.equals(rule.getDoubleAttributeValue())) {
                        channelId = rule.getChannelName();
                    }
                    break;
                case PacketAttributeRoutingPolicy.BOOLEAN_ATTRIBUTE :
                    Boolean booleanAttributeValue = info.getAttribute(rule.getAttributeName(), Boolean.valueOf(false));
                    // Because the fallback is false, a rule expecting false matches whenever that
                    // fallback comes back.
                    if (booleanAttributeValue.equals(rule.getBooleanAttributeValue())) {
                        channelId = rule.getChannelName();
                    }
                    break;
                default :
                    // An unrecognised tag, for example "string" in lower case or "INT", is logged
                    // and skipped rather than failing the call, and the next rule is tried.
                    LOGGER.error("No attribute pattern found for rule: "+rule.getAttributeValueType());
                    break;
            }
        }
        
        //If no match is found, then retrieve the default channel
        if (channelId.isEmpty()) {
            // Definition rejects a null or empty default, and every rule channel is in the channel
            // set, so the returned ID is never empty and always belongs to
            // listOutputChannelIdsRequired.
            channelId = this.policyDefinition.getDefaultChannel();
        }
                        
        //Return selected channel ID
        return channelId;
    }
    
    /**
     * RoutingOutputManager checks its channel IDs against this set. The set holds the default
     * channel plus every rule's channel name, with duplicates collapsed.
     */
    public Set<String> listOutputChannelIdsRequired() {
        return this.policyDefinition.listChannels();
    }
    
    public String toString() {
        return this.policyReport;
    }
    
    
    /**
     * Describes the policy as an ordered rule list and a default channel name. The channel name
     * set, size estimate and hash are derived from them once, in the constructor.
     */
    public static final class Definition implements Data {
    
        //JSON Keys
        public static final String CLASS = "CLASS";                                                                                                       //String
        public static final String FILE_TYPE = "FILE_TYPE";                                                                                           //String
        public static final String RULES = "RULES";                                                         //List<PacketAttributeRoutingPolicy.Definition.Rule>
        public static final String DEFAULT_CHANNEL = "DEFAULT_CHANNEL"; //String
        
        //Data members
        private final Set<String> channelNames = new HashSet<>();
        private final String defaultChannelName;
        /**
         * A private copy filled in the constructor, so later changes to the caller's list do not
         * alter the policy. Its order decides which rule wins in selectChannel.
         */
        private final List<PacketAttributeRoutingPolicy.Definition.Rule> rules = new ArrayList<>();
        
        /**
         * This is an estimate, not a measured size: string lengths are summed as one byte per
         * char.
         */
        private final int sizeInBytes;
        private final int hashcode;
        /**
         * Adds 8, that is 4 bytes each for the two int fields sizeInBytes and hashcode.
         */
        private static final int HASHCODE_AND_SIZEINBYTES_FIELD_SIZE = 8;
            
        
        /**
         * Example: a single rule with footprint 26 and channel "ch1", plus default "other", gives
         * 26 + 3 + 5 + 8 = 42 bytes and the channel set {ch1, other}.
         */
        public Definition(List<PacketAttributeRoutingPolicy.Definition.Rule> rules, String defaultChannelName) {

            //Validate the input list
            int sizeInBytes = 0;
            Objects.requireNonNull(rules, "Definition cannot be initialized with NULL Rule List!");
            for (PacketAttributeRoutingPolicy.Definition.Rule rule : rules) {
                // The null check comes before getChannelName is called, so a null element fails
                // with this message rather than a bare NullPointerException.
                Objects.requireNonNull(rule, "Definition cannot be initialized with NULL Rule!");
                channelNames.add(rule.getChannelName());
                sizeInBytes += (rule.estimateMemoryFootprintInBytes()+rule.getChannelName().length());
            }
            this.rules.addAll(rules);
            
            
            //Initialize member fields
            Objects.requireNonNull(defaultChannelName, "Definition cannot be initialized with NULL Default Channel Name!");
            // The default is validated after the rule loop, so a null rule is reported before a
            // bad default.
            if (defaultChannelName.isEmpty()) {
                throw new IllegalArgumentException("Definition cannot be initialized with Empty Default Channel Name!");
            }
            this.defaultChannelName = defaultChannelName;
            // Adding the default keeps the channel set from ever being empty. A default that is
            // also a rule channel adds no new entry.
            channelNames.add(this.defaultChannelName);
            sizeInBytes += defaultChannelName.length();
            
            //Generate the hashcode and size in Bytes
            this.hashcode = Objects.hash(this.channelNames, this.defaultChannelName, this.rules);
            this.sizeInBytes = sizeInBytes + PacketAttributeRoutingPolicy.Definition.HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
        }
        
                    
        public List<PacketAttributeRoutingPolicy.Definition.Rule> listRules() {
            // An unmodifiable view in insertion order. selectChannel iterates this view, so its
            // order sets rule precedence.
            return Collections.unmodifiableList(this.rules);
        }
        
                    
        public Set<String> listChannels() {
            // An unmodifiable view of a HashSet, so its iteration order is unspecified.
            return Collections.unmodifiableSet(this.channelNames);
        }
        
        
        public String getDefaultChannel() {
            return this.defaultChannelName;
        }
        
        
        public void writeJSONString(Writer out) throws IOException {
            JSONValue.writeJSONString(getJsonFieldMap(), out);
        }


        public String toJSONString() {
            return JSONValue.toJSONString(getJsonFieldMap());
        }


        private Map<String, Object> getJsonFieldMap() {

            // The LinkedHashMap keeps the key order CLASS, RULES, DEFAULT_CHANNEL. The channel
            // set, size and hash are not written, because the constructor rebuilds them on decode.
            Map<String, Object> map = new LinkedHashMap<>();

            //Add unique fields to json
            map.put(PacketAttributeRoutingPolicy.Definition.CLASS, this.getClass().getCanonicalName());
            // The Rule objects themselves go into the map, leaving json-simple to serialize each
            // list element.
            map.put(PacketAttributeRoutingPolicy.Definition.RULES, rules);
            map.put(PacketAttributeRoutingPolicy.Definition.DEFAULT_CHANNEL, this.defaultChannelName);

            return map;
        }


        public int estimateMemoryFootprintInBytes() {
            return this.sizeInBytes;
        }


        public byte[] getBytes() {
            // Uses the JVM's default charset, so the same non-ASCII names can produce different
            // bytes under different platform defaults.
            return toJSONString().getBytes(Charset.defaultCharset());
        }


        /**
         * Parses the JSON text into a field map and hands it to valueOf(Map); whitespace-only
         * input is rejected up front. A ParseException is wrapped in DataBindingException, but a
         * top-level JSON value that is not an object fails the Map cast with a ClassCastException,
         * which this catch does not handle.
         */
        public static PacketAttributeRoutingPolicy.Definition valueOf(String jsonPacketAttributeRoutingPolicyDefinition) {
            //Validate the input JSON string
            Objects.requireNonNull(jsonPacketAttributeRoutingPolicyDefinition, "Cannot parse a NULL JSON String into a PacketAttributeRoutingPolicy.Definition!");
            if (jsonPacketAttributeRoutingPolicyDefinition.trim().isEmpty()) {
                throw new IllegalArgumentException("Cannot parse an Empty JSON String into a PacketAttributeRoutingPolicy.Definition!");
            }

            //Extract JSON Map from Message string
            Map<String, Object> map;
            try {
                JSONParser parser = new JSONParser();
                map = (Map<String, Object>) parser.parse(jsonPacketAttributeRoutingPolicyDefinition, new OrderedJSONContainerFactory());
                return valueOf(map);
            } catch (ParseException e) {
                throw new DataBindingException(PacketAttributeRoutingPolicy.Definition.class.getCanonicalName()+" class cannot decode from provided String!", e);
            }
        }


        /**
         * Rebuilds a Definition from a field map shaped like the one toJSONString writes. CLASS
         * must equal this class's canonical name exactly; a missing CLASS compares as null and is
         * rejected the same way.
         */
        public static PacketAttributeRoutingPolicy.Definition valueOf(Map<String, Object> map) {
            //Validate input map
            Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a Definition!");
            if (map.isEmpty()) {
                throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a Definition!");
            }        
            Object className = map.get(PacketAttributeRoutingPolicy.Definition.CLASS);
            if (!PacketAttributeRoutingPolicy.Definition.class.getCanonicalName().equals(className)) {
                throw new DataBindingException(PacketAttributeRoutingPolicy.Definition.class.getCanonicalName()+" class cannot decode a message for class "+className+"!", new ClassCastException());
            }

            //Extract JSON Map fields
            List<Map<String, Object>> rulesObj = (List<Map<String, Object>>) map.get(PacketAttributeRoutingPolicy.Definition.RULES);
            // A missing RULES entry leaves rulesObj null, which fails with a NullPointerException
            // at size(). A missing or empty DEFAULT_CHANNEL is rejected later by the constructor.
            String channelName = (String) map.get(PacketAttributeRoutingPolicy.Definition.DEFAULT_CHANNEL);

            //Decode the rules lists
            List<PacketAttributeRoutingPolicy.Definition.Rule> rules = new ArrayList<>(rulesObj.size());
            for (Map<String, Object> rule : rulesObj) {
                // Each element must itself be a field map carrying the Rule class name. Decoding
                // in list order preserves the match precedence.
                rules.add(PacketAttributeRoutingPolicy.Definition.Rule.valueOf(rule));
            }

            // Going through the constructor recomputes the channel set, size and hash instead of
            // reading them from the map.
            return new PacketAttributeRoutingPolicy.Definition(rules, channelName);
        }


        @Override
        public int hashCode() {
            return this.hashcode;
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // An exact class test. Since the class is final, this behaves like instanceof for
            // non-null objects.
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final PacketAttributeRoutingPolicy.Definition other = (PacketAttributeRoutingPolicy.Definition) obj;
            // The rule lists are compared with List.equals, so the same rules in a different order
            // count as unequal, which fits the fact that order changes routing.
            return (Objects.equals(this.channelNames, other.channelNames) && Objects.equals(this.defaultChannelName, other.defaultChannelName) && Objects.equals(this.rules, other.rules));
        }


        @Override
        public void writeMsgPack(MessagePacker packer) {
            // There is no MessagePack form; the JSON methods are the only encoding.
            throw new UnsupportedOperationException("writeMsgPack not supported for PacketAttributeRoutingPolicy Definition!");
        }
        

        /**
         * One match condition: an attribute name, a type tag, an expected value and a target
         * channel. Each constructor sets exactly one of the four value fields and leaves the other
         * three null.
         */
        public static final class Rule implements Data {

            //JSON Keys
            public static final String CLASS = "CLASS";                                     //String
            public static final String ATTRIBUTE_NAME = "attributeName";                    //String
            public static final String ATTRIBUTE_VALUE_TYPE = "attributeValueType";   //String
            /**
             * Values of every type are stored as strings in JSON and parsed back according to
             * attributeValueType in valueOf(Map).
             */
            public static final String ATTRIBUTE_VALUE = "attributeValue";                  //String (Written as String regardless of the type of the given rule)
            public static final String CHANNEL_NAME = "channelName";                        //String
            
            //Data member fields
            private String attributeName;
            /**
             * The tag is not checked against the four known tags. An unknown tag is accepted and
             * treated as a string-valued rule by both serialization and decoding.
             */
            private String attributeValueType;
            private String stringAttributeValue = null;
            private Long longAttributeValue = null;
            /**
             * Fixed byte counts used for the primitive value in the size estimate.
             */
            private static final int LONG_FIELD_SIZE = 8;
            private Double doubleAttributeValue = null;
            private static final int DOUBLE_FIELD_SIZE = 8;
            private Boolean booleanAttributeValue = null;
            private static final int BOOLEAN_FIELD_SIZE = 1;
            private String channelName;

            //Auxillary Data member fields
            private int sizeInBytes;
            private int hashcode;
            private static final int HASHCODE_AND_SIZEINBYTES_FIELD_SIZE = 8;


            /**
             * A string-valued rule. Example footprint: name "type" (4) + tag "STRING" (6) + value
             * "alert" (5) + channel "ch1" (3) + 8 = 26.
             */
            public Rule(String attributeName, String attributeValueType, String attributeValue, String channelName) {
                // initializeFields runs first, so a null name, tag or channel is reported before
                // the lengths below are read.
                initializeFields(attributeName, attributeValueType, channelName);
                //Validate the Packet attribute value
                Objects.requireNonNull(attributeValue, "Rule must refer to a non-NULL attribute value!");
                this.stringAttributeValue = attributeValue;
                this.sizeInBytes = attributeName.length()+attributeValueType.length()+attributeValue.length()+channelName.length()+PacketAttributeRoutingPolicy.Definition.Rule.HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
            }
            
            
            /**
             * A long-valued rule whose value counts as a fixed 8 bytes, for example name "id" (2)
             * + "LONG" (4) + 8 + "ch1" (3) + 8 = 25.
             */
            public Rule(String attributeName, String attributeValueType, long attributeValue, String channelName) {
                initializeFields(attributeName, attributeValueType, channelName);
                //Validate the Packet attribute value
                Objects.requireNonNull(attributeValue, "Rule must refer to a non-NULL attribute value!");
                this.longAttributeValue = attributeValue;
                this.sizeInBytes = attributeName.length()+attributeValueType.length()+PacketAttributeRoutingPolicy.Definition.Rule.LONG_FIELD_SIZE+channelName.length()+PacketAttributeRoutingPolicy.Definition.Rule.HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
            }
            
            
            /**
             * A double-valued rule whose value counts as a fixed 8 bytes in the estimate.
             */
            public Rule(String attributeName, String attributeValueType, double attributeValue, String channelName) {
                initializeFields(attributeName, attributeValueType, channelName);
                //Validate the Packet attribute value
                Objects.requireNonNull(attributeValue, "Rule must refer to a non-NULL attribute value!");
                this.doubleAttributeValue = attributeValue;
                this.sizeInBytes = attributeName.length()+attributeValueType.length()+PacketAttributeRoutingPolicy.Definition.Rule.DOUBLE_FIELD_SIZE+channelName.length()+PacketAttributeRoutingPolicy.Definition.Rule.HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
            }
                         
            
            /**
             * A boolean-valued rule whose value counts as a single byte in the estimate.
             */
            public Rule(String attributeName, String attributeValueType, boolean attributeValue, String channelName) {
                initializeFields(attributeName, attributeValueType, channelName);
                //Validate the Packet attribute value
                Objects.requireNonNull(attributeValue, "Rule must refer to a non-NULL attribute value!");
                this.booleanAttributeValue = attributeValue;
                this.sizeInBytes = attributeName.length()+attributeValueType.length()+PacketAttributeRoutingPolicy.Definition.Rule.BOOLEAN_FIELD_SIZE+channelName.length()+PacketAttributeRoutingPolicy.Definition.Rule.HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
            }
            
                     
            /**
             * Shared by all four constructors: null-checks and stores the three common strings,
             * then computes the cached hash. Empty strings are accepted.
             */
            private void initializeFields(String attributeName, String attributeValueType, String channelName) {
                //Validate the Packet attribute name, type and channel name
                Objects.requireNonNull(attributeName, "Rule must refer to a non-NULL attribute name!");
                Objects.requireNonNull(attributeValueType, "Rule must refer to a non-NULL attribute type!");
                Objects.requireNonNull(channelName, "Rule must refer to a non-NULL channel name!");
                this.attributeName = attributeName;
                this.attributeValueType = attributeValueType;
                this.channelName = channelName;

                //Generate the hashcode
                this.hashcode = Objects.hash(this.attributeName, this.attributeValueType, this.channelName, this.stringAttributeValue, this.longAttributeValue, this.doubleAttributeValue, this.booleanAttributeValue);
            }
            

            public String getAttributeName() {
                return this.attributeName;
            }
            
            public String getAttributeValueType() {
                return this.attributeValueType;
            }
            
            public String getStringAttributeValue() {
                return this.stringAttributeValue;
            }
            
            public Long getLongAttributeValue() {
                return this.longAttributeValue;
            }
            
            public Double getDoubleAttributeValue() {
                return this.doubleAttributeValue;
            }
            
            public Boolean getBooleanAttributeValue() {
                return this.booleanAttributeValue;
            }
            
            public String getChannelName() {
                return this.channelName;
            }


            public void writeJSONString(Writer out) throws IOException {
                JSONValue.writeJSONString(getJsonFieldMap(), out);
            }


            public String toJSONString() {
                return JSONValue.toJSONString(getJsonFieldMap());
            }


            /**
             * Writes the expected value as a string for every type: Long 42 becomes "42", Double
             * 1.5 becomes "1.5", and a Boolean becomes "true" or "false". valueOf(Map) parses
             * these back using the same tag.
             */
            private Map<String, Object> getJsonFieldMap() {

                Map<String, Object> map = new LinkedHashMap<>();

                //Add unique fields to json
                map.put(PacketAttributeRoutingPolicy.Definition.Rule.CLASS, this.getClass().getCanonicalName());
                map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_NAME, this.attributeName);
                map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE_TYPE, this.attributeValueType);
                map.put(PacketAttributeRoutingPolicy.Definition.Rule.CHANNEL_NAME, this.channelName);
                
                switch(this.attributeValueType) {
                    case PacketAttributeRoutingPolicy.STRING_ATTRIBUTE :
                        map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE, this.stringAttributeValue);
                        break;
                    case PacketAttributeRoutingPolicy.LONG_ATTRIBUTE :
                        map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE, String.valueOf(this.longAttributeValue));
                        break;
                    case PacketAttributeRoutingPolicy.DOUBLE_ATTRIBUTE :
                        map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE, String.valueOf(this.doubleAttributeValue));
                        break;
                    case PacketAttributeRoutingPolicy.BOOLEAN_ATTRIBUTE :
                        map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE, String.valueOf(this.booleanAttributeValue));
                        break;
                    default :
                        // An unknown tag keeps the string value, which mirrors the default branch
                        // in valueOf(Map).
                        map.put(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE, this.stringAttributeValue);
                        break;
                }
                
                return map;
            }


            public int estimateMemoryFootprintInBytes() {
                return this.sizeInBytes;
            }


            public byte[] getBytes() {
                // The bytes come from the JVM's default charset, as in Definition.getBytes.
                return toJSONString().getBytes(Charset.defaultCharset());
            }
            

            /**
             * Unlike Definition.valueOf(String), whitespace-only text is not rejected here, and a
             * ParseException is not wrapped but propagates through the declared throws Exception.
             */
            public static PacketAttributeRoutingPolicy.Definition.Rule valueOf(String jsonPacketAttributeRoutingPolicyDefinitionRule) throws Exception {
                //Validate the input String
                Objects.requireNonNull(jsonPacketAttributeRoutingPolicyDefinitionRule, "Cannot parse a NULL JSON String into a PacketAttributeRoutingPolicy.Definition.Rule!");
                if (jsonPacketAttributeRoutingPolicyDefinitionRule.isEmpty()) {
                    throw new IllegalArgumentException("Cannot parse an Empty JSON String into a PacketAttributeRoutingPolicy.Definition.Rule!");
                }

                //Extract JSON Map from Message string
                JSONParser parser = new JSONParser();
                Map<String, Object> map;
                map = (Map<String, Object>) parser.parse(jsonPacketAttributeRoutingPolicyDefinitionRule, new OrderedJSONContainerFactory());
                return valueOf(map);
            }
            

            /**
             * The inverse of getJsonFieldMap, and CLASS must name this class exactly. Every field
             * is cast to String, so a JSON number in any field fails with a ClassCastException,
             * while null name or channel values are rejected by the constructors.
             */
            public static PacketAttributeRoutingPolicy.Definition.Rule valueOf(Map<String, Object> map) {
                //Validate input map
                Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a PacketAttributeRoutingPolicy.Definition.Rule!");
                if (map.isEmpty()) {
                    throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a PacketAttributeRoutingPolicy.Definition.Rule!");
                }
                Object className = map.get(PacketAttributeRoutingPolicy.Definition.Rule.CLASS);
                if (!PacketAttributeRoutingPolicy.Definition.Rule.class.getCanonicalName().equals(className)) {
                    throw new DataBindingException(PacketAttributeRoutingPolicy.Definition.Rule.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
                }
                
                //Extract map fields
                String attributeName = (String) map.get(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_NAME);
                String attributeValueType = (String) map.get(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE_TYPE);
                String attributeValue = (String) map.get(PacketAttributeRoutingPolicy.Definition.Rule.ATTRIBUTE_VALUE);
                String channelName = (String) map.get(PacketAttributeRoutingPolicy.Definition.Rule.CHANNEL_NAME);
                
                //Create Rule Object
                PacketAttributeRoutingPolicy.Definition.Rule rule;
                // A missing type tag makes this switch throw a NullPointerException before any
                // constructor runs.
                switch (attributeValueType) {
                    case PacketAttributeRoutingPolicy.STRING_ATTRIBUTE : 
                        rule = new PacketAttributeRoutingPolicy.Definition.Rule(attributeName, attributeValueType, attributeValue, channelName);
                        break;
                    case PacketAttributeRoutingPolicy.LONG_ATTRIBUTE :
                        // Long.decode also accepts hex and octal forms, for example "0x1F" gives
                        // 31 and "010" gives 8. The decimal text written by getJsonFieldMap
                        // decodes back unchanged, and bad text throws NumberFormatException.
                        rule = new PacketAttributeRoutingPolicy.Definition.Rule(attributeName, attributeValueType, Long.decode(attributeValue).longValue(), channelName);
                        break;
                    case PacketAttributeRoutingPolicy.DOUBLE_ATTRIBUTE :
                        rule = new PacketAttributeRoutingPolicy.Definition.Rule(attributeName, attributeValueType, Double.valueOf(attributeValue).doubleValue(), channelName);
                        break;
                    case PacketAttributeRoutingPolicy.BOOLEAN_ATTRIBUTE :
                        // Boolean.valueOf returns true only for "true" in any letter case. Any
                        // other text, such as "yes", and a missing value both yield false.
                        rule = new PacketAttributeRoutingPolicy.Definition.Rule(attributeName, attributeValueType, Boolean.valueOf(attributeValue).booleanValue(), channelName);
                        break;
                    default :
                        // A rule with an unknown tag is built as a string-valued rule;
                        // selectChannel later logs it and skips it.
                        rule = new PacketAttributeRoutingPolicy.Definition.Rule(attributeName, attributeValueType, attributeValue, channelName);
                        break;
                }

                return rule;
            }
            

            public void writeMsgPack(MessagePacker packer) {
                throw new UnsupportedOperationException("writeMsgPack not supported for PacketAttributeRoutingPolicy Rule!");
            }
            
           
            @Override
            public int hashCode() {
                return this.hashcode;
            }


            @Override
            public boolean equals(Object obj) {
                if (obj == null) {
                    return false;
                }
                if (this.getClass() != obj.getClass()) {
                    return false;
                }
                final PacketAttributeRoutingPolicy.Definition.Rule other = (PacketAttributeRoutingPolicy.Definition.Rule) obj;
                // Compares all seven stored fields, including the three value fields that are null
                // for a given rule.
                return (Objects.equals(this.attributeName, other.attributeName) && Objects.equals(this.attributeValueType, other.attributeValueType) && Objects.equals(this.stringAttributeValue, other.stringAttributeValue) && Objects.equals(this.booleanAttributeValue, other.booleanAttributeValue) && Objects.equals(this.longAttributeValue, other.longAttributeValue) && Objects.equals(this.doubleAttributeValue, other.doubleAttributeValue) && Objects.equals(this.channelName, other.channelName));
            }
        }
    }
}
