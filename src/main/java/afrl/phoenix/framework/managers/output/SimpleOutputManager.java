package afrl.phoenix.framework.managers.output;

import afrl.phoenix.channel.OutputChannel;
import afrl.phoenix.framework.managers.statistics.EmbeddedServiceMetrics;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple OutputManager that does not filter information based on contents. It
 * accepts information from a wide variety of sources and maintains only
 * a single OutputChannel to send information to. Additionally, it allows users
 * to turn on latency calculations for timing how long each packet takes to
 * route.
 *
 * @param <M> The type of (subclassed) Message this OutputManager will be used
 * with. This allows the unformatted InformationPackets coming in to be properly
 * typed based on their contents. This generic type is used for both incoming
 * InformationPackets as well as outgoing ones.
 */
public final class SimpleOutputManager<M extends Message> implements OutputManager<M> {

    private String managerId;
    private final OutputChannel<InformationPacket<M>> outputChannel;
    private final String policyReport;
    private boolean available = true;
    /**
     * Initialised before the constructor body runs, so the setEnableLatencyCalculation call in the
     * constructor already has a StatsManager to reset.
     */
    private StatsManager stats = new EmbeddedServiceMetrics("SimpleOutputManager_metrics");
    private final AtomicBoolean calculateLatency = new AtomicBoolean(false);

    /**
     * Constructor that simply requires a unique ID and a fully constructed
     * OutputChannel. The suffix "_SimpleOutputManager" will be appended to the ID
     * in order to create a unique ID for this manager.
     *
     * @param serviceId This is the unique name you wish to assign to this
     * manager. It is used to identify it from all others within this BaseService
     * instance. Note that it will not alter the given reference value.
     * @param outputChannel The OutputChannel to which all InformationPackets
     * should be added to.
     * @param calculatePacketLatency Set to TRUE to enable packet latency
     * calculations. This will calculate how long it takes between when the
     * packet was created and the eventual time at which it was routed and passed
     * to the OutputChannel. Warning: This should typically be turned off
     * because it will incur additional CPU cycles to calculate the latency.
     *
     * @throws NullPointerException Thrown if the serviceId or outputChannel is
     * null and thus does not provide a valid, useful reference.
     * @throws IllegalArgumentException Thrown if the serviceId is empty and thus
     * is not useful as a unique identifier.
     */
    public SimpleOutputManager(final String serviceId, final OutputChannel<InformationPacket<M>> outputChannel, final boolean calculatePacketLatency) {
        // Check the ID
        Objects.requireNonNull(serviceId, "SimpleOutputManager UID not allowed to be NULL!");
        // Only the empty string is rejected; an ID made only of whitespace is accepted.
        if (serviceId.isEmpty()) {
            throw new IllegalArgumentException("SimpleOutputManager UID not allowed to be blank!");
        }

        // Set the ID
        this.managerId = serviceId + "_SimpleOutputManager";

        // Check and set the OutputChannel
        Objects.requireNonNull(outputChannel, "SimpleOutputManager Output Channel not allowed to be NULL!");
        this.outputChannel = outputChannel;

        // Set the latency calculation mode
        this.setEnableLatencyCalculation(calculatePacketLatency);

        // Create the policy report
        this.policyReport = this.managerId + " routes all InformationPackets to OutputChannel with ID: "
                + this.outputChannel.getID() + ".";
    }

    @Override
    public String getID() {
        return this.managerId;
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public void shutdown() {
        // Only the flag changes; the channel and stats are left as they are.
        this.available = false;
    }

    @Override
    public Set<String> listOutputChannels() {
        // The channel is fixed at construction, so this set always holds exactly one ID.
        return Collections.singleton(this.outputChannel.getID());
    }

    @Override
    public String getOutputChannelStatusReport() {
        return new StringBuilder()
                .append("Channel ID: ").append(this.outputChannel.getID()).append('\n')
                .append("Active: ").append(this.outputChannel.isActive()).append('\n')
                .toString();
    }

    /**
     * Latency values gathered so far are dropped whether latency is being enabled or disabled, so
     * averages never mix periods with different settings. If the metric has never been written,
     * the reset does nothing.
     */
    @Override
    public void setEnableLatencyCalculation(final boolean enable) {
        // Store the passed value
        this.calculateLatency.getAndSet(enable);

        // Clear the latency values
        this.stats.resetMetric("METRIC_SERVICE_PACKET_LATENCY_NANOS");
    }

    @Override
    public boolean isEnableLatencyCalculation() {
        return this.calculateLatency.get();
    }

    @Override
    public long getAveragePacketLatencyInNanoseconds() {
        // A missing or cleared metric yields NaN, and casting NaN to long gives 0, so this returns
        // 0 until a latency has been recorded.
        return (long) this.stats.getAverageValue("METRIC_SERVICE_PACKET_LATENCY_NANOS");
    }

    @Override
    public long getMaximumPacketLatencyInNanoseconds() {
        // Returns 0 in the same no-data cases as the average.
        return (long) this.stats.getMaxValue("METRIC_SERVICE_PACKET_LATENCY_NANOS");
    }

    @Override
    public void setServiceStatsManager(StatsManager statsManager) {
        Objects.requireNonNull(statsManager, "");
        // Latency values recorded in the previous StatsManager are no longer reachable after the
        // swap.
        this.stats = statsManager;
    }

    /**
     * Latency is recorded only after put returns, so it includes any time spent inside put. A
     * packet for which put throws records nothing.
     */
    @Override
    public void route(final InformationPacket<M> information) throws InterruptedException {
        // A null packet is ignored without error.
        if (information != null) {
            // Assert the channel state
            if (!this.outputChannel.isActive()) {
                // The check comes before put, so an inactive channel never receives the packet.
                // The packet's JSON is included for diagnosis.
                throw new IllegalStateException("Valid OutputChannel inactive or could not be found! Packet was not routed!\n"
                        + information.toJSONString());
            }

            // Route the InformationPacket
            this.outputChannel.put(information);

            // Check for latency
            if (this.calculateLatency.get()) {
                // Just subtract the creation time from the current time in nanoseconds to get the approximate latency
                this.stats.addMetricValue("METRIC_SERVICE_PACKET_LATENCY_NANOS", System.nanoTime() - information.getTimestamp());
            }
        }
    }

    @Override
    public void route(final List<InformationPacket<M>> informationList) throws InterruptedException {
        // Simply route each of these
        if (informationList != null) {
            // Packets go in list order. A null list or null element is skipped. An inactive
            // channel throws partway through, and earlier packets stay routed.
            for (final InformationPacket<M> information : informationList) {
                this.route(information);
            }
        }
    }

    @Override
    public String getMangerPolicy() {
        return this.policyReport;
    }

    @Override
    public void resetStats() {
        this.stats.reset();
    }
}
