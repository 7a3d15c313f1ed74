package afrl.phoenix.core;

/**
 * Strategy for controlling the priority of Phoenix Elements.
 */
public interface PrioritizedElement
{
    /**
     * The interface fixes no range or ordering for priority values.
     */
    public void setPriority(int priority);

    public int getPriority();
}
