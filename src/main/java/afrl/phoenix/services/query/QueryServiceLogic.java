package afrl.phoenix.services.query;

import afrl.phoenix.core.Query;
import afrl.phoenix.framework.logic.PacketBuildingLogic;
import afrl.phoenix.information.messages.Message;

/**
 * Logic behind a query service, whose getRepositoryURI is what ConfigurableQueryService reports.
 * FileQueryLogic tracks no running query, returning null for its ID and false for cancellation.
 */
public interface QueryServiceLogic<Q extends Query, O extends Message> extends PacketBuildingLogic<Q, O> {

    /**
     * Get a URI reference to locate a resource on some kind of network or file system.
     * This can be an address to a WMS layer, a RESTful end point, a WebSocket end point,
     * or a file on disk for example.
     *
     * @return the String representation of the URI
     */
    String getRepositoryURI();

    /**
     * Get query ID of current executing query
     *
     * @return query ID of current executing query
     */
    String getCurrentQueryId();


    /**
     * Cancel specific query posted before it is completed.
     * @param queryId the String representation of the query id of the query to cancel
     * @return true if the query is cancelled, false otherwise,
     *          returns false if execution completed or query is not yet posted.
     */
    boolean cancelCurrentQuery(String queryId);
}
