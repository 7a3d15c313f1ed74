/*
 * Applies a list of repository logics only to packets whose consumer list contains REPO_CONSUMER.
 * Every other packet is returned untouched. For a single packet, the stages are chained, with each
 * stage's returned packet passed on. For a list, every stage acts on the original packet object,
 * and the input list itself is returned. Copying through getLogic, service naming and cleanup fan
 * out over all stages whatever the packets hold.
 */
package afrl.phoenix.services.repository;

import afrl.phoenix.core.ClientAddress;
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
 * Composite of repository logic where the sub-logics are applied only if the "REPO_CONSUMER" value
 * exists in the list of consumers for the InformationPacket.
 * 
 *
 * @param <M> the type of message retained in the InformationPacket.
 */
public final class SubscribingRepoLogic<M extends Message> implements RepositoryServiceLogic<M, M> {

    /**
     * Marker consumer address. A packet reaches the stages only if listConsumers contains an
     * address equal to this one.
     */
    public static final ClientAddress REPO_CONSUMER =
            new ClientAddress("SubscribingRepoLogic", "local://SubscribingRepoLogic", "");

    private final List<RepositoryServiceLogic<M, M>> repositoryLogics;

    @SafeVarargs
    public SubscribingRepoLogic(final RepositoryServiceLogic<M, M>... repositoryLogic) {
        for (final RepositoryServiceLogic<M, M> logic : repositoryLogic) {
            Objects.requireNonNull(logic, "Cannot initialize with a NULL RepositoryServiceLogic!");
        }
        // Arrays.asList wraps the varargs array without copying it, so the list has a fixed size.
        repositoryLogics = Arrays.asList(repositoryLogic);
    }

    public SubscribingRepoLogic(final List<RepositoryServiceLogic<M, M>> repositoryLogics) {
        for (final RepositoryServiceLogic<M, M> logic : repositoryLogics) {
            Objects.requireNonNull(logic, "Cannot initialize with a NULL RepositoryServiceLogic!");
        }
        // The caller's list is stored as given, not copied.
        this.repositoryLogics = repositoryLogics;
    }

    @Override
    public InformationPacket<M> serviceAction(final InformationPacket<M> packet) {
        InformationPacket<M> result = packet;
        // The check is made once, on the incoming packet, so a stage that returns a different
        // packet is not checked again.
        if (result.listConsumers().contains(REPO_CONSUMER)) {
            for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
                // The output of one stage is the input to the next, as in CompositeRepoLogic.
                result = repositoryLogic.serviceAction(result);
            }
        }
        return result;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> packets) {
        // Unlike the single-packet method, each stage's return value is discarded here. Every
        // stage acts on the same packet object, and the list comes back in the same order,
        // including packets that were not stored.
        for (final InformationPacket<M> packet : packets) {
            if (packet.listConsumers().contains(REPO_CONSUMER)) {
                for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
                    repositoryLogic.serviceAction(packet);
                }
            }
        }
        return packets;
    }

    @Override
    public RepositoryServiceLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        final List<RepositoryServiceLogic<M, M>> repositoryLogicList = new ArrayList<>(repositoryLogics.size());
        for (final RepositoryServiceLogic<M, M> repositoryLogic : repositoryLogics) {
            // Each stage makes its own fresh instance, so the copy shares no stage objects with
            // this logic.
            repositoryLogicList.add((RepositoryServiceLogic<M, M>) repositoryLogic.getLogic());
        }
        return new SubscribingRepoLogic<>(repositoryLogicList);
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
            // Cleanup runs on every stage before the && test, so one failure does not skip the
            // rest. The result is true only if all stages return true.
            cleaned = repositoryLogic.cleanup() && cleaned;
        }
        return cleaned;
    }

    @Override
    public URI getRepositoryURI() {
        throw new UnsupportedOperationException("Method not implemented!");
    }
}
