package afrl.phoenix.framework.managers.input;

import afrl.phoenix.framework.LifecycleException;
import afrl.phoenix.framework.components.WorkerControls;
import afrl.phoenix.framework.managers.ServiceManager;

import java.util.concurrent.Future;

/**
 * All Input services need an {@code InputManager} to serve as the centralized logic point for supplying workers.
 *
 * <p>The manager also serves as the basic routing point so that multiple output managers can be linked to this
 * particular collection of workers.
 *
 * <p>Individual {@code InputManager} implementations will support the different services logic
 * categories described by the framework documentation that make this a very generic design pattern.
 */
public interface InputManager extends ServiceManager, WorkerControls, InputManagerStats {

    /**
     * Initialize and run the internal workers.
     *
     * @throws LifecycleException if the workers are already started.
     */
    void startWorkers() throws LifecycleException;

    /**
     * Start shutting down the service workers.
     *
     * @throws LifecycleException if the workers are not currently running.
     */
    void stopWorkers() throws LifecycleException;

    /**
     * If the worker can be shutdown, add to a finished pool and try to start a new worker if it is safe to do so
     * and return true.
     *
     * @param worker the {@link Future} to wait upon to test for completion.
     * @return true if the worker was completed and successfully retired; false otherwise.
     */
    boolean retireWorker(Future<?> worker);
}
