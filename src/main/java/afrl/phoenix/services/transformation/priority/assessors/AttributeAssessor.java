package afrl.phoenix.services.transformation.priority.assessors;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.transformation.priority.PrioritizationPolicy;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;
import afrl.phoenix.services.transformation.priority.RelativePriority;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>A {@link PriorityAssessor} that assesses a message's priority based on the value of one of its attributes.</p>
 */
public final class AttributeAssessor<M extends Message> implements PriorityAssessor<M> {
    /**
     * Attribute name to retrieve the value for information packets.
     */
    private String attributeName;

    /**
     * Map containing relative priority values the attribute value may take.
     */
    private Map<?, RelativePriority> valueMapping;

    /**
     * Default priority to assign in case the attribute value does not appear in {@link AttributeAssessor#valueMapping}.
     */
    private RelativePriority defaultRelativePriority;

    /**
     * The range to map priority to. Note that this variable is initialized by
     * {@link AttributeAssessor#setPriorityRange(PriorityRange)}, which means this object must be used
     * in a queue before {@link AttributeAssessor#assessAndAnnotate(InformationPacket)} can ever be called.
     */
    private PriorityRange range;

    /**
     * When true, String attribute values are matched by prefix against each key's toString instead
     * of by exact lookup. Set through enableStringPrefixMatching.
     */
    private boolean treatStringsAsPrefix = false;

    /**
     * Constructs a new {@link AttributeAssessor} with the given parameters.
     *
     * @param name                      The attribute name to retrieve the value for information packets.
     * @param map                       The map containing relative priority values the attribute value may take.
     * @param defaultRelativePriority   A default priority to assign in case the attribute value does not appear in the map.
     */
    public AttributeAssessor(String name, Map<?, RelativePriority> map, RelativePriority defaultRelativePriority) {
        this.attributeName = name;
        this.valueMapping = map;
        this.defaultRelativePriority = defaultRelativePriority;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method retrieves the value of the {@link AttributeAssessor#attributeName} for the provided {@link InformationPacket} and assigns it
     * a priority based on a mapping contained in {@link AttributeAssessor#valueMapping}. If the attribute value does not have a mapping in the
     * mapping, it is assigned a default priority given by {@link AttributeAssessor#defaultRelativePriority}.</p>
     * <p>Note that this method also relies on {@link AttributeAssessor#range} and will throw a {@link NullPointerException} if this variable is unset.</p>
     */
    @Override
    public void assessAndAnnotate(InformationPacket<M> information) {
        // The lookup key is whatever object getAttribute returns. Non-String values always use
        // exact lookup, even when prefix matching is on.
        Object attrValue = information.getAttribute(attributeName);
        RelativePriority relPrio = null;

        if (treatStringsAsPrefix && attrValue instanceof String) {
            // The first key whose toString is a prefix of the value wins. Iteration order depends
            // on the map implementation, so overlapping prefixes may resolve differently between
            // maps.
            for (Map.Entry<?, RelativePriority> entry : valueMapping.entrySet()) {
                if (attrValue.toString().startsWith(entry.getKey().toString())) {
                    relPrio = entry.getValue();
                    break;
                }
            }
        } else {
            // Exact lookup relies on the key's equals, so the value must have the same type as the
            // map key. For example, an Integer does not match a Long key.
            relPrio = valueMapping.get(attrValue);
        }
        // Also covers the prefix search finding no matching key.
        if (relPrio == null) {
            relPrio = defaultRelativePriority;
        }
        // Converts the 0..1 value to a discrete priority in the configured range.
        information.setPriority(range.mapPriorityToRange(relPrio));
    }

    /**
     * <p>Allows for a user to specify that String-valued attributes be treated as <i>prefixes</i> rather than <i>fixed values</i> and that this should be considered
     * when matching values to attributes.</p>
     * <p>In certain use cases, we may want to define a mapping based on a prefix as opposed to a whole string value; e.g. NITF. This method enables that.</p>
     * <p>When enabled, this method alters the behavior of {@link AttributeAssessor#assessAndAnnotate(InformationPacket)} such
     * that the map encoded in {@link AttributeAssessor#valueMapping} is treated as map of String prefixes to
     * {@link RelativePriority} values. Note that this does not require the provided map to actually use strings;
     * the {@link Object#toString()} method is used on all of the objects in the map when attempting to match against values.</p>
     * <p>Note that if multiple prefixes match, then this method <b>may</b> treat them randomly.</p>
     *
     * @param prefix Flag indicating whether or not to treat Strings as prefixes.
     */
    public void enableStringPrefixMatching(boolean prefix) {
        treatStringsAsPrefix = prefix;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method does nothing because this priority assessor doesn't employ prioritization policies to assign priorities.</p>
     */
    @Override
    public void setPolicies(List<PrioritizationPolicy<M>> policies) {
    }

    @Override
    public String getPolicyReport() {
        return "attribute: " + attributeName + ", priority mapping: " + valueMapping;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method sets the internal range variable that maps <i>RelativePriority</i> values to discrete values in the range.</p>
     */
    @Override
    public void setPriorityRange(PriorityRange r) {
        // Stores the given object, not a copy, so later setMin or setMax calls on it take effect
        // here.
        range = r;
    }

    @Override
    public boolean cleanup() {
        return true;
    }

    @Override
    public PriorityAssessor<M> copy() {
        // The mapping is copied so that the copy's entries are independent. RelativePriority is
        // not changed after construction, so the default is shared. The range must already be set,
        // because the PriorityRange copy constructor reads its fields.
        AttributeAssessor<M> copy = new AttributeAssessor<>(this.attributeName, new HashMap<>(this.valueMapping), this.defaultRelativePriority);
        copy.setPriorityRange(new PriorityRange(this.range));
        return copy;
    }
}
