package afrl.phoenix.services.repository;

import afrl.phoenix.framework.ManagedService;
import afrl.phoenix.framework.components.InputChannelController;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.information.messages.Message;

/**
 * Management interface for the {@link ConfigurableRepositoryService}.
 * 
 *
 * @param <I> The type of input message.
 * @param <O> The type of output message.
 */
public interface ConfigurableRepositoryServiceMBean<I extends Message, O extends Message>
        extends RepositoryService<I>, ManagedService, InputChannelController, OutputController {

    /**
     * This is the string form of the logic's repository URI. It throws when the logic has no
     * single URI.
     */
    String getRepositoryURI();
}
