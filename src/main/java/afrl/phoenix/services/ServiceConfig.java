/*
 * Carries an immutable set of service settings: how many input workers to start and the most
 * allowed, the internal buffer size, whether batching is on with its byte and millisecond
 * triggers, and two feature flags. New values come from Builder, whose build method enforces the
 * range rules, from four preset factories, or from valueOf, which reads back the JSON written by
 * toJSONString and writeJSONString. The presets and valueOf call the private constructor directly,
 * so the builder's checks are not applied to them. JSON is the only serialized form: getBytes is
 * its UTF-8 encoding and writeMsgPack throws.
 */
package afrl.phoenix.services;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.components.WorkerControls;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.msgpack.core.MessagePacker;

public final class ServiceConfig  implements Data {
    
    /**
     * These constants are the JSON keys written by getJsonFieldMap and read by valueOf(Map), so
     * renaming one stops already-written JSON from being read.
     */
    public static final String CLASS = "CLASS";
    public static final String NUMBER_OF_INPUT_WORKERS = "NUMBER_OF_INPUT_WORKERS";
    public static final String MAXIMUM_INPUT_WORKERS = "MAXIMUM_INPUT_WORKERS";
    public static final String INTERNAL_BUFFER_SIZE = "INTERNAL_BUFFER_SIZE";
    public static final String BATCHING = "BATCHING";
    public static final String BATCH_SIZE_TRIGGER_IN_BYTES = "BATCH_SIZE_TRIGGER_IN_BYTES";
    public static final String BATCH_TIME_TRIGGER_IN_MILLIS = "BATCH_TIME_TRIGGER_IN_MILLIS";
    public static final String CALCULATE_PACKET_LATENCY = "CALCULATE_PACKET_LATENCY";
    public static final String ENABLE_SERVICE_QUALITY_ENFORCEMENT = "ENABLE_SERVICE_QUALITY_ENFORCEMENT";

    private final int numberOfInputWorkers;
    private final int maximumInputWorkers;
    private final int internalBufferSize;

    private final boolean batching;
    private final int batchSizeTriggerInBytes;
    private final long batchTimeTriggerInMillis;

    private final boolean calculatePacketLatency;
    private final boolean enableServiceQualityEnforcement;

    /**
     * Fixed value returned by estimateMemoryFootprintInBytes whatever the field values are.
     */
    private final int sizeInBytes = 35;
    
    /**
     * Computed once in the constructor, which holds because every field it covers is final.
     */
    private final int hashcode;

    private ServiceConfig(
            int numberOfInputWorkers, 
            int maximumInputWorkers, 
            int internalBufferSize, 
            boolean batching, 
            int batchSizeTriggerInBytes, 
            long batchTimeTriggerInMillis, 
            boolean calculatePacketLatency, 
            boolean enableServiceQualityEnforcement) {
        
        this.numberOfInputWorkers = numberOfInputWorkers;
        this.maximumInputWorkers = maximumInputWorkers;
        this.internalBufferSize = internalBufferSize;
        this.batching = batching;
        this.batchSizeTriggerInBytes = batchSizeTriggerInBytes;
        this.batchTimeTriggerInMillis = batchTimeTriggerInMillis;
        this.calculatePacketLatency = calculatePacketLatency;
        this.enableServiceQualityEnforcement = enableServiceQualityEnforcement;
        // Covers the same eight fields that equals compares, so equal configs always hash alike.
        this.hashcode = Objects.hash(batching, batchSizeTriggerInBytes, batchTimeTriggerInMillis, internalBufferSize, calculatePacketLatency, enableServiceQualityEnforcement,
                maximumInputWorkers, numberOfInputWorkers);
    }

    public int getNumberOfInputWorkers() {
        return numberOfInputWorkers;
    }

    public int getMaximumInputWorkers() {
        return maximumInputWorkers;
    }

    public int getInternalBufferSize() {
        return internalBufferSize;
    }

    public boolean isBatching() {
        return batching;
    }

    public int getBatchSizeTriggerInBytes() {
        return batchSizeTriggerInBytes;
    }

    public long getBatchTimeTriggerInMillis() {
        return batchTimeTriggerInMillis;
    }

    public boolean isCalculatePacketLatency() {
        return calculatePacketLatency;
    }

    public boolean isEnableServiceQualityEnforcement() {
        return enableServiceQualityEnforcement;
    }
    
    @Override
    public int estimateMemoryFootprintInBytes() {
        return this.sizeInBytes;
    }

    @Override
    public byte[] getBytes() {
        // Rebuilds the JSON text on every call and encodes it as UTF-8; decoding those bytes as
        // UTF-8 gives a string valueOf(String) can read back.
        return this.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(this.getJsonFieldMap(), out);
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(this.getJsonFieldMap());
    }

    private Map<String, Object> getJsonFieldMap() {

        Map<String, Object> map = new LinkedHashMap<>();

        // The canonical class name lets valueOf(Map) reject JSON written by another type.
        map.put(ServiceConfig.CLASS, this.getClass().getCanonicalName());

        // Values go in as Integer, Long and Boolean, and LinkedHashMap keeps this insertion order
        // in the output.
        map.put(ServiceConfig.NUMBER_OF_INPUT_WORKERS, numberOfInputWorkers);
        map.put(ServiceConfig.MAXIMUM_INPUT_WORKERS, maximumInputWorkers);
        map.put(ServiceConfig.INTERNAL_BUFFER_SIZE, internalBufferSize);
        
        map.put(ServiceConfig.BATCHING, batching);
        map.put(ServiceConfig.BATCH_SIZE_TRIGGER_IN_BYTES, batchSizeTriggerInBytes);
        map.put(ServiceConfig.BATCH_TIME_TRIGGER_IN_MILLIS, batchTimeTriggerInMillis);
        
        map.put(ServiceConfig.CALCULATE_PACKET_LATENCY, calculatePacketLatency);
        map.put(ServiceConfig.ENABLE_SERVICE_QUALITY_ENFORCEMENT, enableServiceQualityEnforcement);

        return map;
    }
    
    @Override
    public int hashCode() {
        return this.hashcode;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Objects.equals boxes each primitive and compares values, so this is plain field-by-field
        // equality over all eight settings.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ServiceConfig other = (ServiceConfig) obj;
        if (!Objects.equals(this.batching, other.batching)) {
            return false;
        }
        if (!Objects.equals(this.batchSizeTriggerInBytes, other.batchSizeTriggerInBytes)) {
            return false;
        }
        if (!Objects.equals(this.batchTimeTriggerInMillis, other.batchTimeTriggerInMillis)) {
            return false;
        }
        if (!Objects.equals(this.internalBufferSize, other.internalBufferSize)) {
            return false;
        }
        if (!Objects.equals(this.calculatePacketLatency, other.calculatePacketLatency)) {
            return false;
        }
        if (!Objects.equals(this.enableServiceQualityEnforcement, other.enableServiceQualityEnforcement)) {
            return false;
        }
        if (!Objects.equals(this.maximumInputWorkers, other.maximumInputWorkers)) {
            return false;
        }
        if (!Objects.equals(this.numberOfInputWorkers, other.numberOfInputWorkers)) {
            return false;
        }
        return true;
    }
    
    public static ServiceConfig valueOf(String jsonServiceConfigString) throws Exception {
        
        Objects.requireNonNull(jsonServiceConfigString, "Cannot parse a NULL JSON String into a ServiceConfig!");

        // Only the empty string is rejected up front; other malformed input fails in the parser,
        // whose ParseException propagates unwrapped through the throws clause.
        if (jsonServiceConfigString.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON String into a ServiceConfig!");
        }
        
            JSONParser parser = new JSONParser();
            Map<String, Object> map = (Map<String, Object>) parser.parse(jsonServiceConfigString, new OrderedJSONContainerFactory());

            return valueOf(map);
    }
    
    public static ServiceConfig valueOf(Map<String, Object> map) throws Exception {
        
        Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a ServiceConfig!");

        if (map.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a ServiceConfig!");
        }

        Object className = map.get(ServiceConfig.CLASS);

        // A missing CLASS gives null, which fails the comparison as a foreign name would.
        if (!(ServiceConfig.class.getCanonicalName().equals(className))) {
            throw new DataBindingException(
                    ServiceConfig.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
        }

        // Reading through Number accepts whatever numeric type the parser produced (json-simple
        // gives Long for integers) and narrows it; a value outside int range wraps, e.g.
        // 4294967297 becomes 1, and a missing key throws NullPointerException.
        int numberOfInputWorkers = ((Number)map.get(ServiceConfig.NUMBER_OF_INPUT_WORKERS)).intValue();
        int maxInputWorkers = ((Number)map.get(ServiceConfig.MAXIMUM_INPUT_WORKERS)).intValue();
        int internalQueueSize = ((Number)map.get(ServiceConfig.INTERNAL_BUFFER_SIZE)).intValue();
        
        // The cast unboxes a Boolean: a missing key gives NullPointerException and a non-boolean
        // value gives ClassCastException.
        boolean batching = (boolean)map.get(ServiceConfig.BATCHING);
        int batchSizeTriggerInBytes = ((Number)map.get(ServiceConfig.BATCH_SIZE_TRIGGER_IN_BYTES)).intValue();
        long batchTimeTriggerInMillis = ((Number)map.get(ServiceConfig.BATCH_TIME_TRIGGER_IN_MILLIS)).longValue();
        
        boolean calculatePacketLatency = (boolean)map.get(ServiceConfig.CALCULATE_PACKET_LATENCY);
        boolean enableServiceQualityEnforcement = (boolean)map.get(ServiceConfig.ENABLE_SERVICE_QUALITY_ENFORCEMENT);

            // No range checks run here, so JSON holding 0 workers or a negative buffer size still
            // yields a ServiceConfig.
            return new ServiceConfig(
                    numberOfInputWorkers, 
                    maxInputWorkers, 
                    internalQueueSize, 
                    batching, 
                    batchSizeTriggerInBytes, 
                    batchTimeTriggerInMillis, 
                    calculatePacketLatency, 
                    enableServiceQualityEnforcement);
    }

    @Override
    public void writeMsgPack(MessagePacker packer) {
        // Always throws, so this type cannot be written into MessagePack output.
        throw new UnsupportedOperationException("toMsgPack not supported for ServiceConfig!"); 
    }

    /**
     * Returns a fresh Builder holding the defaults below.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * ServiceConfig.Builder is used to construct IService configuration object.
     * 
     */
    public static final class Builder {

        public static final int DEFAULT_BUFFER_SIZE = 1000;
        /**
         * Works out to 1024 × 1024 × 5 = 5,242,880.
         */
        public static final int DEFAULT_5MB_BUFFER_SIZE = 1024 * 1024 * 5;
        
        private static final int WORKERS_10 = 10;
        private static final int WORKERS_2 = 2;
        private static final int WORKERS_4 = 4;
        private static final int WORKERS_1 = 1;

        /**
         * Defaults are one worker with a maximum of one, buffer size 1000, batching off with zero
         * triggers and both flags off; these pass build() unchanged.
         */
        private int numberOfInputWorkers = WORKERS_1;
        private int maximumInputWorkers = WORKERS_1;
        private int internalBufferSize = DEFAULT_BUFFER_SIZE;

        private boolean batching = false;
        private int batchSizeTriggerInBytes = 0;
        private long batchTimeTriggerInMillis = 0;

        private boolean calculatePacketLatency = false;
        private boolean enableServiceQualityEnforcement = false;

        public Builder() {}
        
        /**
         * Each setter stores its value unchecked and returns this for chaining; a later call
         * overwrites an earlier one, and all validation waits for build().
         */
        public Builder setNumberOfInputWorkers(int numberOfInputWorkers) {
            this.numberOfInputWorkers = numberOfInputWorkers;
            return this;
        }

        public Builder setMaximumInputWorkers(int maximumInputWorkers) {
            this.maximumInputWorkers = maximumInputWorkers;
            return this;
        }

        public Builder setInternalBufferSize(int internalBufferSize) {
            this.internalBufferSize = internalBufferSize;
            return this;
        }

        public Builder enableBatching(boolean batching) {
            this.batching = batching;
            return this;
        }

        public Builder setBatchSizeTriggerInBytes(int batchSizeTriggerInBytes) {
            this.batchSizeTriggerInBytes = batchSizeTriggerInBytes;
            return this;
        }

        public Builder setBatchTimeTriggerInMillis(long batchTimeTriggerInMillis) {
            this.batchTimeTriggerInMillis = batchTimeTriggerInMillis;
            return this;
        }

        public Builder enableCalculatePacketLatency(boolean calculatePacketLatency) {
            this.calculatePacketLatency = calculatePacketLatency;
            return this;
        }

        public Builder enableServiceQualityEnforcement(boolean enableServiceQualityEnforcement) {
            this.enableServiceQualityEnforcement = enableServiceQualityEnforcement;
            return this;
        }

        public ServiceConfig build() {
            // Checks run in this order and the first failure throws; e.g.
            // setNumberOfInputWorkers(4) alone fails the comparison with the maximum further down,
            // because the maximum still defaults to 1, so setMaximumInputWorkers(4) is needed as
            // well.
            if (numberOfInputWorkers < 1) {
                throw new IllegalArgumentException("Number of InputWorkers cannot be less than 1!");
            }
            if (maximumInputWorkers < 1) {
                throw new IllegalArgumentException("Maximum InputWorkers cannot be less than 1!");
            }
            // The upper bound comes from WorkerControls, so changing that constant changes which
            // maximums build() accepts.
            if (maximumInputWorkers > WorkerControls.MAXIMUM_NUMBER_OF_WORKERS) {
                throw new IllegalArgumentException("Maximum InputWorkers cannot be greater than " + WorkerControls.MAXIMUM_NUMBER_OF_WORKERS + "!");
            }
            // Rejects a starting worker count above the maximum; equal values such as 4 and 4
            // pass.
            if (numberOfInputWorkers > maximumInputWorkers) {
                throw new IllegalArgumentException("Number of InputWorkers cannot be less than the Maximum InputWorkers setting!");
            }
            // Zero is rejected along with negatives, so the smallest accepted size is 1.
            if (internalBufferSize < 1) {
                throw new IllegalArgumentException("Internal Buffer cannot have a negative size!");
            }
            // Triggers are checked only when batching is on: with batching off, zeros pass; with
            // it on, both must be at least 1, so a size of 1024 with a time of 0 is rejected.
            if (batching && (batchSizeTriggerInBytes < 1 || batchTimeTriggerInMillis < 1)) {
                throw new IllegalArgumentException("Batch Triggers cannot be less than 1 byte or 1 millisecond when Batching is enabled!");
            }
            return new ServiceConfig(
                    numberOfInputWorkers, 
                    maximumInputWorkers, 
                    internalBufferSize, 
                    batching, 
                    batchSizeTriggerInBytes, 
                    batchTimeTriggerInMillis, 
                    calculatePacketLatency, 
                    enableServiceQualityEnforcement);
        }
        
        /**
         * Preset factories call the constructor directly, bypassing build()'s checks; this one
         * matches the Builder defaults.
         */
        public static ServiceConfig buildSingleWorkerWithNothingElse() {
            return new ServiceConfig(
                    WORKERS_1, 
                    WORKERS_1, 
                    DEFAULT_BUFFER_SIZE, 
                    false, 
                    0, 
                    0, 
                    false, 
                    false);
        }
        
        /**
         * Starts two workers and allows up to four, with the default buffer size and batching and
         * both flags off.
         */
        public static ServiceConfig buildTwoWorkerMaxFourWithNothingElse() {
            
            return new ServiceConfig(
                    WORKERS_2, 
                    WORKERS_4, 
                    DEFAULT_BUFFER_SIZE, 
                    false, 
                    0, 
                    0, 
                    false, 
                    false);
        }
        
        /**
         * Same as the two-of-four preset, but with packet latency calculation enabled.
         */
        public static ServiceConfig buildTwoWorkerMaxFourCalcLatency() {
            
            return new ServiceConfig(
                    WORKERS_2, 
                    WORKERS_4, 
                    DEFAULT_BUFFER_SIZE, 
                    false, 
                    0, 
                    0, 
                    true, 
                    false);
        }
        
        /**
         * Starts and allows ten workers with a buffer size of 5,242,880; since build() is skipped,
         * 10 is never checked against the WorkerControls limit.
         */
        public static ServiceConfig buildTenWorkerMaxTenWithFiveMbBuffer() {
            
            return new ServiceConfig(
                    WORKERS_10, 
                    WORKERS_10, 
                    DEFAULT_5MB_BUFFER_SIZE, 
                    false, 
                    0, 
                    0, 
                    false, 
                    false);
        }
    }
}
