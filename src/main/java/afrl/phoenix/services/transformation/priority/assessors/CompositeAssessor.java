package afrl.phoenix.services.transformation.priority.assessors;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.priority.PrioritizationPolicy;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>This assessor is a combination of zero or more other assessors, whose results are combined with a specified weight.</p>
 * <p>Assesors are assigned a weight to signify the fraction of their priority that should be included in the final output priority.
 * The actual weight values are normalized against one another to prevent the total weights from exceeding 1.</p>
 */
public final class CompositeAssessor<M extends Message> implements PriorityAssessor<M> {
    /**
     * A mapping of assessors to their weights
     */
    private Map assessors = new HashMap();

    /**
     * A mapping of assessor weights to normalized weight values
     */
    private Map normalizedWeightsMap = new HashMap();

    /**
     * Remembered so that assessors added later receive the same range; null until setPriorityRange
     * is called.
     */
    private PriorityRange priorityRange;

    /**
     * <p>Adds a new {@link PriorityAssessor} to this composite.</p>
     *
     * @param assessor {@link PriorityAssessor} to add to this composite.
     * @param weight   Weight to assign to this {@link PriorityAssessor}.
     */
    public void addAssessor(PriorityAssessor<M> assessor, Double weight) {
        // Assessors added before a range exists get it later from setPriorityRange, which pushes
        // the range to every child.
        if (priorityRange != null) {
            assessor.setPriorityRange(priorityRange);
        }
        // The assessor object itself is the key, so adding the same instance again replaces its
        // weight rather than adding a second entry.
        assessors.put(assessor, weight);
        // Weights are renormalized after every addition so that they sum to 1.
        calculateNormalizedWeights();
    }

    /**
     * Calculates normalized weights to ensure that when applied assessors do not exceed 1
     */
    private void calculateNormalizedWeights() {
        // Example: weights 2, 2 and 4 total 8, giving 0.25, 0.25 and 0.5. If every weight is zero,
        // each division is 0/0 and yields NaN.
        double total = 0.0;
        // iterate over each assessor to compute total weight
        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor<M>) assessorObj;
            total += (Double) assessors.get(assessor);
        }
        // compute the normalized values
        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor<M>) assessorObj;
            Double absoluteWeight = (Double) assessors.get(assessor);
            normalizedWeightsMap.put(assessor, absoluteWeight / total);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method assesses the priority of the provided {@link InformationPacket} by applying all of the {@link PriorityAssessor}s
     * this object currently has, summing the priorities together after applying their respective weights.</p>
     * <p>The value returned is a weighted average of the priorities that respects proportionality; e.g. if a packet is assessed by three
     * assessors with the weights 2, 2, and 4 with respective priorities of 1.0, 0.0, and 0.5, the final priority would be
     * 0.25 * 1.0 + 0.25 * 0.0 + 0.5 * 0.5 = 0.5. This calculation may introduce a bug into the code. For example, if we have four
     * weights with values 10, 15, 35, and 45 and respective priorities 0, 0, 0, and 1, then the calculated priority would be
     * 0.45. However, since no more than 10 weights contributed a non-zero priority value, there is a possibility that the priority
     * may be classified incorrectly based on the bucketing scheme. Admittedly to deal with this would take a bit more logic than what
     * is currently supported.</p>
     */
    @Override
    public void assessAndAnnotate(InformationPacket<M> information) {
        // Each child writes its discrete priority into the packet, which is read back at once and
        // weighted. The next child and then the rounded sum overwrite it. Example: children giving
        // 5 and 1 at weights 0.5 each yield 3. With no children, the priority becomes 0 whatever
        // the range minimum is.
        double total = 0.0;
        // iterate over each assessor to compute its priority and multiply it by the normalized weight
        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor<M>) assessorObj;
            assessor.assessAndAnnotate(information);
            total += information.getPriority() * (Double) normalizedWeightsMap.get(assessor);
        }
        information.setPriority((int) Math.round(total));
    }

    @Override
    public void setPolicies(List<PrioritizationPolicy<M>> policies) {
        // Policies are only forwarded; the composite keeps none, and assessors added afterwards do
        // not receive them.
        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor<M>) assessorObj;
            assessor.setPolicies(policies);
        }
    }

    @Override
    public String getPolicyReport() {
        StringBuilder builder = new StringBuilder();

        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor<M>) assessorObj;
            builder.append(assessor.getClass().getSimpleName()).append(" : ").append(assessor.getPolicyReport()).append("\n");
        }

        return builder.toString();
    }

    @Override
    public void setPriorityRange(PriorityRange range) {
        priorityRange = range;
        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor) assessorObj;
            assessor.setPriorityRange(range);
        }
    }

    @Override
    public boolean cleanup() {
        boolean success = true;

        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor) assessorObj;
            // cleanup() is called before the && check, so every child is cleaned up even after one
            // has failed.
            success = assessor.cleanup() && success;
        }
        return success;
    }

    @Override
    public PriorityAssessor<M> copy() {
        // Children are re-added with their raw weights, so the copy recomputes the same normalized
        // weights. priorityRange is dereferenced without a check, so setPriorityRange must have
        // been called. The single new range then replaces each child's copied range.
        CompositeAssessor<M> copy = new CompositeAssessor<>();

        for (Object assessorObj : assessors.keySet()) {
            PriorityAssessor<M> assessor = (PriorityAssessor) assessorObj;
            copy.addAssessor(assessor.copy(), (Double) assessors.get(assessor));
        }

        copy.setPriorityRange(new PriorityRange(priorityRange.getMin(), priorityRange.getMax()));

        return copy;
    }
}
