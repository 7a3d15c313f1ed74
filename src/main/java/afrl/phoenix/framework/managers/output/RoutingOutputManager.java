/*
 * Delivers information packets to one of a fixed set of output channels, chosen per packet by a
 * RoutingPolicy. The constructor checks that the supplied channels, keyed by their IDs, exactly
 * match the ID set the policy requires. route asks the policy for an ID, looks up that channel,
 * puts the packet into it and throws IllegalStateException if the channel is absent or inactive.
 * When latency calculation is enabled, each delivery also records a latency sample in the
 * StatsManager under one metric name, which the latency getters read back.
 */
package afrl.phoenix.framework.managers.output;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RoutingOutputManager<M extends Message> implements OutputManager<M> {

    private String managerId;
    /**
     * Keyed by OutputChannel.getID(); these keys are the IDs the policy's answers are looked up
     * against.
     */
    private final Map<String, OutputChannel<InformationPacket<M>>> channels;
    private final RoutingPolicy<M> policy;
    private final String policyReport;

    // service status booleans
    private boolean available;

    /**
     * Can be replaced through setServiceStatsManager. It starts as an embedded metrics instance,
     * so latency can be recorded before a replacement is supplied.
     */
    private StatsManager stats;
    private final AtomicBoolean calculateLatency;

    public RoutingOutputManager(String serviceId, Collection<OutputChannel<InformationPacket<M>>> channels, RoutingPolicy<M> policy, boolean calculatePacketLatency) {
        this.channels = new HashMap<>();
        this.available = true;
        // Created before setEnableLatencyCalculation is called at the end of the constructor,
        // because that method resets a metric on it.
        this.stats = new EmbeddedServiceMetrics("RoutingOutputManager_metrics");
        this.calculateLatency = new AtomicBoolean(false);

        Objects.requireNonNull(serviceId, "RoutingOutputManager Service ID not allowed to be NULL!");
        if (serviceId.isEmpty()) {
            throw new IllegalArgumentException("RoutingOutputManager Service ID not allowed to be blank!");
        }

        this.managerId = (serviceId + "_RoutingOutputManager");

        Objects.requireNonNull(policy, "RoutingOutputManager RoutingPolicy not allowed to be NULL!");
        this.policy = policy;

        Objects.requireNonNull(channels, "RoutingOutputManager OutputChannel Set not allowed to be NULL!");
        // Sizes are compared first, and the key-set check below catches duplicates. Example:
        // required {A, B} with channels [A, A] passes this check (2 = 2), but the channels map to
        // the keys {A}, which fails the equality test.
        if (policy.listOutputChannelIdsRequired().size() != channels.size()) {
            throw new IllegalArgumentException("The number of output channels does not equal the number required by the RoutingPolicy!");
        }
        
        for (OutputChannel<InformationPacket<M>> channel : channels) {
            Objects.requireNonNull(channel, "RoutingOutputManager OutputChannel not allowed to be NULL!");
            // A later channel with the same ID replaces an earlier one in the map.
            this.channels.put(channel.getID(), channel);
        }

        if (!policy.listOutputChannelIdsRequired().equals(this.channels.keySet())) {
            throw new IllegalArgumentException("The output channel Set does not contain all channels required by the RoutingPolicy!");
        }
    
        this.setEnableLatencyCalculation(calculatePacketLatency);
        
        this.policyReport = new StringBuilder().append(managerId).append("routes InformationPackets according to this policy:\n ").append(this.policy.toString()).append('.').toString();
    }

    @Override
    public String getID() {
        return managerId;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void shutdown() {
        // Only clears the flag that isAvailable reports; channels are not closed here.
        this.available = false;
    }

    @Override
    public void route(InformationPacket<M> information) throws InterruptedException {
        // A null packet is ignored without error.
        if (information != null) {
            // If the policy returns an ID with no channel in the map, the lookup gives null, which
            // leads to the same exception below as an inactive channel.
            OutputChannel<InformationPacket<M>> output = channels.get(policy.selectChannel(information));
            if (output != null && output.isActive()) {
                output.put(information);
                if (calculateLatency.get()) {
                    // The latency sample is System.nanoTime() minus the packet's timestamp, read
                    // after put returns, so any time spent inside put is included.
                    stats.addMetricValue("METRIC_SERVICE_PACKET_LATENCY_NANOS", System.nanoTime() - information.getTimestamp());
                }
            } else {
                throw new IllegalStateException("Valid OutputChannel inactive or could not be found! Packet was not routed!\n" + information.toJSONString());
            }
        }
    }

    @Override
    public void route(List<InformationPacket<M>> informationList) throws InterruptedException {
        if (informationList != null) {
            for (InformationPacket<M> information : informationList) {
                // Packets are routed one at a time. An exception stops the loop, leaving earlier
                // packets delivered and later ones unrouted; null elements are skipped by the
                // single-packet route.
                route(information);
            }
        }
    }

    @Override
    public Set<String> listOutputChannels() {
        return Collections.unmodifiableSet(channels.keySet());
    }

    @Override
    public String getOutputChannelStatusReport() {
        StringBuilder report = new StringBuilder();
        // Channels are iterated in HashMap order, which is unspecified.
        for (OutputChannel<InformationPacket<M>> channel : channels.values()) {
            report.append("Channel ID: ").append(channel.getID()).append("\n");
            report.append("Active: ").append(channel.isActive()).append("\n");
        }
        report.append("\n\n");
        return report.toString();
    }

    @Override
    public void setEnableLatencyCalculation(boolean enable) {
        // Every call clears the latency metric, even one with an unchanged value, so earlier
        // samples are lost.
        calculateLatency.getAndSet(enable);
        stats.resetMetric("METRIC_SERVICE_PACKET_LATENCY_NANOS");
    }

    @Override
    public boolean isEnableLatencyCalculation() {
        return calculateLatency.get();
    }

    @Override
    public long getAveragePacketLatencyInNanoseconds() {
        // The stats average is cast to long, which drops any fractional nanoseconds.
        return (long) stats.getAverageValue("METRIC_SERVICE_PACKET_LATENCY_NANOS");
    }

    @Override
    public long getMaximumPacketLatencyInNanoseconds() {
        return (long) stats.getMaxValue("METRIC_SERVICE_PACKET_LATENCY_NANOS");
    }

    @Override
    public void setServiceStatsManager(StatsManager statsManager) {
        Objects.requireNonNull(statsManager, "");
        // From now on, latency samples go to the new manager. The previous manager is dropped
        // without being reset.
        this.stats = statsManager;
    }

    @Override
    public String getMangerPolicy() {
        return policyReport;
    }
    
    @Override
    public void resetStats() {
        this.stats.reset();
    }
}
