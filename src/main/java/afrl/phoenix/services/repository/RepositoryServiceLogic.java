package afrl.phoenix.services.repository;

import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.information.messages.Message;

import java.net.URI;

/**
 * The logic that interacts with a repository service.
 * 
 *
 * @param <I> the specified type of information that is used.
 * @param <O> the specified type of information that is returned.
 */
public interface RepositoryServiceLogic<I extends Message, O extends Message>
        extends OneToOnePacketLogic<I, O> {

    /**
     * This is the location of the backing repository. FileRepositoryLogic returns its file URI;
     * composite and subscribing logics throw UnsupportedOperationException.
     */
    URI getRepositoryURI();
}
