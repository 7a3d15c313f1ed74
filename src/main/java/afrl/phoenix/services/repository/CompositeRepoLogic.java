/*
 * Chains a list of repository logics so that a packet, or a list of packets, passes through them
 * in list order. Each stage receives whatever the previous stage returned. Copying through
 * getLogic, service naming and cleanup all fan out over the same list. An empty list returns a
 * single packet unchanged and a list of packets as a copy of the input.
 */
package afrl.phoenix.services.repository;

import afrl.phoenix.framework.logic.PipelinePacketsLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Composite of repository logic that chains the logic together.
 * 
 *
 * @param <M> the type of message retained in the InformationPacket.
 */
public final class CompositeRepoLogic<M extends Message> implements RepositoryServiceLogic<M, M> {

    /**
     * The chain stages, in the order that packets pass through them.
     */
    private final List<RepositoryServiceLogic<M, M>> repositoryLogics;

    @SafeVarargs
    public CompositeRepoLogic(final RepositoryServiceLogic<M, M>... repositoryLogic) {
        for (final RepositoryServiceLogic<M, M> logic : repositoryLogic) {
            Objects.requireNonNull(logic, "Cannot initialize with a NULL RepositoryServiceLogic!");
        }
        // Arrays.asList wraps the varargs array without copying it, so the chain has a fixed size.
        repositoryLogics = Arrays.asList(repositoryLogic);
    }

    public CompositeRepoLogic(final List<RepositoryServiceLogic<M, M>> repositoryLogics) {
        for (final RepositoryServiceLogic<M, M> logic : repositoryLogics) {
            Objects.requireNonNull(logic, "Cannot initialize with a NULL RepositoryServiceLogic!");
        }
        // The caller's list is stored as given, so later changes to that list change the chain.
        this.repositoryLogics = repositoryLogics;
    }


    @Override
    public InformationPacket<M> serviceAction(final InformationPacket<M> packet) {
        InformationPacket<M> result = packet;
        for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
            // Each stage's returned packet becomes the next stage's input, so a stage that swaps
            // the packet affects every later stage.
            result = repositoryLogic.serviceAction(result);
        }
        return result;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> packets) {
        // The first stage receives a copy, not the caller's list.
        List<InformationPacket<M>> packetList = new ArrayList<>(packets);
        for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
            packetList = repositoryLogic.serviceAction(packetList);
        }
        return packetList;
    }

    @Override
    public RepositoryServiceLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        final List<RepositoryServiceLogic<M, M>> repositoryLogicList = new ArrayList<>(repositoryLogics.size());
        for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
            // Each stage is rebuilt through its own getLogic, so the new composite does not share
            // stage instances with this one. The cast assumes that each result is a
            // RepositoryServiceLogic.
            repositoryLogicList.add((RepositoryServiceLogic<M, M>) repositoryLogic.getLogic());
        }
        return new CompositeRepoLogic<>(repositoryLogicList);
    }

    @Override
    public void setServiceName(final String serviceName) {
        for (final PipelinePacketsLogic<M, M> pipelineLogic : repositoryLogics) {
            pipelineLogic.setServiceName(serviceName);
        }
    }

    @Override
    public boolean cleanup() {
        boolean cleaned = true;
        for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
            // Calling cleanup before the && makes every stage clean up even after an earlier stage
            // returns false. The composite reports true only if all of them succeed.
            cleaned = repositoryLogic.cleanup() && cleaned;
        }
        return cleaned;
    }

    @Override
    public URI getRepositoryURI() {
        throw new UnsupportedOperationException("Method not implemented!");
    }

}
