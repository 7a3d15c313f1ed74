package afrl.phoenix.framework;

/**
 * Defined a service component {@link Entity} that can be started and stopped
 * during the operation of a {@link Phoenix} instance.
 *
 */
public interface Service extends Entity
{

    /**
     * Set to true if the service is currently available. During certain times
     * of the services lifecycle, it may be desired to temporarily bring the
     * service offline while other management actions are performed.
     *
     * @return true if the service is available.
     */
    public boolean isAvailable();

    /**
     * Start the service so that it is available for use.
     *
     * @throws LifecycleException
     * @see Phoenix has completed its start-up tasks.
     *
     */
    public void start() throws LifecycleException;

    /**
     * Stop the service so that it is not available.
     *
     * @throws LifecycleException
     * @see Phoenix needs to be placed into a non-available state.
     */
    public void stop() throws LifecycleException;

    /**
     * Shutdown the service after completion of
     * {@link AbstractService#stop} and freeing any related resources.
     *
     * @throws LifecycleException
     * @see Phoenix and all associated services have been placed in
     * a non-available state.
     */
    public void shutdown() throws LifecycleException;

    /**
     * A single string that contains a human-readable message reporting the
     * policies used by the service's components.
     *
     * @return report about different policies currently in-use.
     */
    public String getServicePolicyReport();
}
