package afrl.phoenix.framework.managers.output;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Set;

public interface RoutingPolicy<O extends Message> {
    
    /**
     * The returned ID is looked up in the manager's channel map; an ID outside
     * listOutputChannelIdsRequired makes route throw.
     */
    public String selectChannel(InformationPacket<O> information);
    
    /**
     * This set should equal the set of OutputChannels defined in the OutputManager.<br>
     * <br>
     * If the set does not contain all of the necessary OutputChannels, 
     * then an exception is thrown when initializing the OutputManager.
     */
    public Set<String> listOutputChannelIdsRequired();
    
    @Override
    public String toString();
}
