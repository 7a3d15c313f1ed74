package afrl.phoenix.services.transformation.priority.assessors;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.priority.PrioritizationPolicy;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;

import java.util.Arrays;
import java.util.List;

/**
 * This class adjusts the priority based n the message's MIME type. Users provide
 * MIME groups ordered from lowest to highest priority. This parser then buckets
 * them based on the number of buckets the policy's priority range can support.
 */
public final class MimeTypeAssessor<M extends Message> implements PriorityAssessor<M> {
    /**
     * The priority range being used
     */
    private PriorityRange priorityRange;

    /**
     * The priority buckets. The array is ordered from lowest to highest priority.
     */
    private String[][] mimeThresholds;

    /**
     * <p>Constructs a new {@link MimeTypeAssessor}.</p>
     *
     * @param mimeThresholds The array of MIME groups. Message from the same MIME group will receive the
     *                       same priority and should be defined as a list. The template for the argument
     *                       is provided below:
     *                       {{"MIME Group #1"}, {"MIME Group #2"}, ... ,  {"MIME Group #N"}}
     */
    public MimeTypeAssessor(String[][] mimeThresholds) {
        // Each inner array is copied, so later changes to the caller's arrays do not alter the
        // groups.
        this.mimeThresholds = new String[mimeThresholds.length][];
        for (int i = 0; i < mimeThresholds.length; i++) {
            this.mimeThresholds[i] = Arrays.copyOf(mimeThresholds[i], mimeThresholds[i].length);
        }
    }

    @Override
    public void assessAndAnnotate(InformationPacket<M> information) {
        int priorityBuckets = this.priorityRange.getDiscreteValueCount();
        String messageType = information.getInformation().getMIME();
        // A MIME type that appears in no group keeps 0, which is the same bucket as the first,
        // lowest group.
        int mimePrio = 0;

        // identify the group the message belongs to
        for (int i = 0; i < this.mimeThresholds.length; i++) {
            String[] mimeTypes = this.mimeThresholds[i];
            // Exact, case-sensitive string match; the first group that contains the type wins.
            if (Arrays.asList(mimeTypes).contains(messageType)) {
                mimePrio = i;
                break;
            }
        }

        // adjust for the priority they range starting at 1, not 0
        // then normalize it into the number of buckets we were given
        mimePrio = mimePrio + 1;
        int mimeThresholdBuckets = this.mimeThresholds.length;
        // Integer division. Example: 3 groups into 10 buckets map to 3, 6 and 10. Five groups into
        // 2 buckets give 0, 0, 1, 1, 2, which become 1, 1, 1, 1, 2 after the floor of 1. An empty
        // group array divides by zero and throws ArithmeticException.
        int normalizedMimePriority = Math.max(mimePrio * priorityBuckets / mimeThresholdBuckets, 1);

        // adjust the priority from 1,N to a,N+a-1
        normalizedMimePriority = normalizedMimePriority - 1 + this.priorityRange.getMin();

        // then set it
        information.setPriority(normalizedMimePriority);
    }

    @Override
    public void setPolicies(List<PrioritizationPolicy<M>> policies) {
        // do nothing
    }

    @Override
    public void setPriorityRange(PriorityRange range) {
        this.priorityRange = range;
    }

    @Override
    public boolean cleanup() {
        return true;
    }

    @Override
    public String getPolicyReport() {
        StringBuilder builder = new StringBuilder("MIME Groups:\n");
        for (String[] array : this.mimeThresholds) {
            builder.append(Arrays.toString(array)).append('\n');
        }
        return builder.toString();
    }

    @Override
    public PriorityAssessor<M> copy() {
        // The constructor re-copies the inner arrays. The copy shares this assessor's
        // PriorityRange object, so setMin or setMax on it affects both assessors.
        MimeTypeAssessor<M> newAssessor = new MimeTypeAssessor<>(this.mimeThresholds.clone());
        newAssessor.priorityRange = this.priorityRange;
        return newAssessor;
    }
}
