package afrl.phoenix.services.query;

import afrl.phoenix.core.Query;
import afrl.phoenix.framework.components.OutputController;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * The MBean for a ScheduledQueryService.
 * 
 * @param <O> The output message type.
 */
public interface ScheduledQueryServiceMBean<O extends Message> extends QueryService<O>, OutputController {

    /**
     * Gets a List of the currently scheduled queries.
     * 
     * @return The list of queries.
     */
    public List<Query> listQueries();
    
}
