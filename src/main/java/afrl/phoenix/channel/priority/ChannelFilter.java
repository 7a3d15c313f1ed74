package afrl.phoenix.channel.priority;

/**
 * A filter that decides whether elements are accepted.
 *
 * @param <E> the type of element tested
 */
public interface ChannelFilter<E>
{
    /**
     * Returns true if this filter accepts the given element.
     * 
     * @param e the element that may or may not be accepted
     * @return true if the element is accepted, false otherwise
     */
    boolean acceptElement(E e);
}
