package afrl.phoenix.framework;

import java.util.Map;
import java.util.Set;

/**
 * The typed getAttribute infers T from the default value; getAttribute("count", 0), for example,
 * yields an Integer. A stored value of a different type leads to ClassCastException.
 */
public interface AttributeValueRetriever
{
    /**
     * A safe copy of all {@link #getAttribute(java.lang.String)} keys.
     *
     * @return set of attribute names
     */
    public Set<String> listAttributeNames();

    /**
     * Returns a specific field of data with casting to associated type.
     *
     * @param <T> Return type
     * @param attributeName Name of attribute
     * @param defaultValue Default if value does not exist for attributeName
     * @return Value of the attribute as the return type
     * @throws ClassCastException Type casting non valid type
     */
    public <T> T getAttribute(String attributeName, T defaultValue);

    /**
     * Returns a specific field of data.
     *
     * @param attributeName Name of attribute
     * @return Value of the attribute as an Object
     */
    public Object getAttribute(String attributeName);

    /**
     *
     * @return all the attributes associated with this element.
     */
    public Map<String, ?> exportAttributesMap();
}
