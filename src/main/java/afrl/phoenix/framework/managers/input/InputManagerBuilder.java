package afrl.phoenix.framework.managers.input;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.framework.managers.output.OutputManager;
import afrl.phoenix.information.messages.Message;

/**
 * An {@code InputManagerBuilder} utilizes the builder pattern to provide flexibility when constructing input managers.
 *
 * @param <I> {@link Data} type accepted by this service.
 * @param <O> {@link Message} type produced by this service.
 */
public interface InputManagerBuilder<I extends Data, O extends Message> {

    /**
     * This is how the builder registers the {@link ServiceLogic} that the input manager will use to generate worker
     * controls.
     *
     * @param logic the logic to use when generating Input workers.
     * @return this instance of the builder.
     */
    InputManagerBuilder<I, O> setServiceLogic(ServiceLogic<I, O> logic);

    /**
     * This is how the builder registers the {@link OutputManager} that this input manager uses to delegate it output.
     *
     * @param output specific output logic.
     * @return this instance of the builder.
     */
    InputManagerBuilder<I, O> setOutputManager(OutputManager<O> output);

    /**
     * This is how the builder registers a new {@link InputWorkerExecutorService} to use.
     *
     * @param executorService specific worker management and load balancing services.
     * @return this instance of the builder.
     */
    InputManagerBuilder<I, O> setInputWorkerExecutorService(InputWorkerExecutorService executorService);

    /**
     * Builds an {@link InputManager} using the registered logic and configurations.
     *
     * @return an {@link InputManager} configured and ready to be started.
     */
    InputManager build();
}
