/*
 * Contract for sending processed packets out of a service, one at a time or as a list, with a
 * settable statistics manager; both route forms may block and throw InterruptedException.
 */
package afrl.phoenix.framework.managers.output;

import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.framework.managers.ServiceManager;
import afrl.phoenix.framework.managers.statistics.StatsManager;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

public interface OutputManager<M extends Message> extends ServiceManager, OutputController {

	void route(final InformationPacket<M> packet) throws InterruptedException;
	
	void route(final List<InformationPacket<M>> packets) throws InterruptedException;
	
	void setServiceStatsManager(final StatsManager serviceStats);
}
