/*
 * Runs a batch of packets through a fixed sequence of pipeline logics that each keep the message
 * type, feeding every stage's output to the next stage. Null entries are dropped between stages,
 * and a stage that returns null makes the whole call return null. The two list fields are working
 * buffers reused on every call, and the list returned is the internal buffer itself, so the next
 * call clears it. getLogic gives each copy fresh stage logics and its own buffers.
 */
package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.PipelinePacketsLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CompositeTransformLogic<M extends Message>
        implements TransformServiceLogic<M, M> {

    /**
     * Order of this list is the order in which stages run.
     */
    private final List<PipelinePacketsLogic<M, M>> pipelineLogics;
    private List<InformationPacket<M>> packetList = new ArrayList<>();
    private List<InformationPacket<M>> results = new ArrayList<>();


    @SafeVarargs
    public CompositeTransformLogic(PipelinePacketsLogic<M, M>... pipelineLogic){
        // Rejects null stages up front, so serviceAction never has to check them.
        for(final PipelinePacketsLogic<M,M> logic: pipelineLogic)
            Objects.requireNonNull(logic, "Cannot initialize with a NULL "
                    + "PipelinePacketsLogic!");
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.pipelineLogics = Arrays.asList(pipelineLogic);
    }

    public CompositeTransformLogic(List<PipelinePacketsLogic<M, M>> pipelineLogics){
        for(final PipelinePacketsLogic<M,M> logic: pipelineLogics)
            Objects.requireNonNull(logic, "Cannot initialize with a NULL "
                    + "PipelinePacketsLogic!");
        this.pipelineLogics = pipelineLogics;
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final InformationPacket<M> packet){
        // Wraps the single packet so both entry points share one pipeline path.
        return this.serviceAction(Collections.singletonList(packet));
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> packets){
        // With no stages, the loop is skipped and the result is this copy of the input.
        this.packetList.clear();
        this.packetList.addAll(packets);
        for(final PipelinePacketsLogic<M,M> logic: pipelineLogics){
            final List<InformationPacket<M>> actionResult = logic.serviceAction(packetList);
            // Later stages are skipped, and packetList is left holding this stage's input.
            if(actionResult == null) return null;

            // The result is copied out before packetList is cleared because pass-through stages
            // return the very list they were given, which the clear would otherwise empty.
            results.clear();
            results.addAll(actionResult);

            packetList.clear();
            // Add information packets back to input list if not null!
            for(final InformationPacket<M> result: results)
                if(result != null) packetList.add(result);
        }
        return this.packetList;
    }

    @Override
    public OneToManyPacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // Each stage supplies its own getLogic copy, so the new composite shares no stage instance
        // with this one.
        final List<PipelinePacketsLogic<M,M>> pipelineLogicList = new ArrayList<>(pipelineLogics.size());
        for(final PipelinePacketsLogic<M,M> pipelineLogic: pipelineLogics)
            pipelineLogicList.add((PipelinePacketsLogic) pipelineLogic.getLogic());
        return new CompositeTransformLogic<>(pipelineLogicList);
    }

    @Override
    public void setServiceName(String serviceName){
        for(final PipelinePacketsLogic<M, M> pipelineLogic: this.pipelineLogics)
            pipelineLogic.setServiceName(serviceName);
    }

    @Override
    public boolean cleanup(){
        boolean cleaned = true;
        for(final PipelinePacketsLogic<M, M> pipelineLogic: pipelineLogics)
            cleaned = pipelineLogic.cleanup() && cleaned;
        return cleaned;
    }
}
