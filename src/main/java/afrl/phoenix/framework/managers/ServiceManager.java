package afrl.phoenix.framework.managers;

import afrl.phoenix.framework.Entity;
import afrl.phoenix.framework.LifecycleException;

/**
 * The parent interface of other ServiceManager interfaces. Enables Services to
 * manage their Precepts, their inputs, and their outputs.
 * 
 *
 */
public interface ServiceManager extends Entity {

	/**
	 * True while the manager is processing. Callers should not assume work is done when this is
	 * false.
	 */
	boolean isAvailable();

	/**
	 * Indicates the core service manager implementation being used by the
	 * service.
	 * 
	 * @return - String message describing the manager implementation.
	 */
	String getMangerPolicy();

	/**
	 * May refuse with LifecycleException if the manager is not in a state to shut down.
	 */
	void shutdown() throws LifecycleException;

}
