package afrl.phoenix.framework;

/**
 * Every instantiated entity should define a getID() method that returns a
 * globally unique ID string for the sake of consistency, auditing, and debug.
 *
 */
public interface Entity
{

    /**
     *
     * @return a globally unique ID string for the sake of consistency,
     * auditing, and debug.
     */
    public String getID();
}
