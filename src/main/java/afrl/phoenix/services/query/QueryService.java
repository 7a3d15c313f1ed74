package afrl.phoenix.services.query;

import afrl.phoenix.core.Query;
import afrl.phoenix.framework.Service;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * The execute forms run the query on the calling thread, and the string forms return one JSON
 * string per packet. The forwarding forms send results to the output channels and return only a
 * count, while submitQuery just queues the query for later execution.
 */
public interface QueryService<O extends Message> extends Service {

    /**
     * Query object based, multiple matching items permitted
     *
     * @param query query expressed in Query Object form
     * @return Collection of items matching query
     */
    List<InformationPacket<O>> executeQuery(Query query);

    /**
     * JSON string based, multiple matching items permitted
     *
     * @param queryAsJson query expressed as JSON string
     * @return Collection of items matching query
     */
    String[] executeQuery(String queryAsJson);

    /**
     * Query object based, multiple matching items permitted
     *
     * @param query query expressed in Query Object form
     * @return INT dennoting how many items matched the query
     */
    int executeForwardingQuery(Query query);

    /**
     * JSON string based, multiple matching items permitted
     *
     * @param queryAsJson query expressed as JSON string
     * @return INT dennoting how many items matched the query
     */
    int executeForwardingQuery(String queryAsJson);

    /**
     * This form is non-blocking.
     * Queries will be executed when the Logic executes them and
     * responses will be delivered asynchronously through the
     * information packet route methods. Requires the
     * PacketBuildingInputManager
     *
     * @param query query expressed in Query Object form
     */
    void submitQuery(Query query);

    /**
     * This form is non-blocking.
     * Queries will be executed when the Logic executes them and
     * responses will be delivered asynchronously through the
     * information packet route methods. Requires the
     * PacketBuildingInputManager.
     *
     * @param queryAsJson query expressed as JSON string
     */
    void submitQuery(String queryAsJson);

    /**
     * Cancel a specific query posted before it is completed.
     *
     * @param queryId the String representation of the query id of the query to cancel
     *
     * @return true if the query is cancelled, false otherwise,
     *          returns false if execution has completed or query has not yet been posted.
     */
    boolean cancelQuery(String queryId);

    /**
     * Cancel all queries posted before they are completed.
     *
     * @return true if all queries are cancelled, false otherwise,
     *          returns false if execution has completed for one or more queries
     */
    boolean cancelAllQueries();
}
