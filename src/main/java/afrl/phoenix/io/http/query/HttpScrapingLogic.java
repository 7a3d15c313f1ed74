/*
 * Fetches the body of a URL with a blocking HTTP GET through a Jetty HttpClient and wraps the
 * reply into one information packet. The constructor starts the client, optionally routed through
 * a proxy. serviceAction then issues requests on that running client, and cleanup stops it.
 * getLogic hands out a new instance with its own client but the same proxy.
 */
package afrl.phoenix.io.http.query;

import afrl.phoenix.core.ClientAddress;
import afrl.phoenix.core.Query;
import afrl.phoenix.framework.logic.PacketBuildingLogic;
import afrl.phoenix.information.BasicInformation;
import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.BinaryMessage;
import afrl.phoenix.information.messages.ByteArrayMessage;
import afrl.phoenix.services.query.QueryServiceLogic;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpScrapingLogic implements QueryServiceLogic<Query, BinaryMessage> {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(HttpScrapingLogic.class);
    public static final String HTTP_QUERY_TYPE = "HTTP";
    public static final String HTTP_QUERY_FORMAT_ATTRIBUTE = "HTTP_QUERY_FORMAT";
    /**
     * Request buffer size in bytes, 5,000,000, applied to the client before it is started.
     */
    public static final int BUFFER_SIZE = 5000000; // 5MB
    public static final String HTTP_QUERY_FORMAT = "HTTP";
    private final HttpClient client;
    private final HttpProxy proxy;
    private volatile String currentURI;
    private volatile String currentQueryId;

    public HttpScrapingLogic() {
        this(null);
    }

    /**
     * A null proxy means direct connections. The client is started right here, and a start failure
     * is rethrown as IllegalStateException, so a constructed instance holds a started client.
     */
    public HttpScrapingLogic(HttpProxy proxy) {
        this.proxy = proxy;
        client = new HttpClient();
        client.setRequestBufferSize(BUFFER_SIZE);
        if (this.proxy != null) {
            // The proxy is registered before start so that every request from this client goes
            // through it.
            client.getProxyConfiguration().getProxies().add(this.proxy);
        }
        try {
            client.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setServiceName(String serviceName) {
    }

    @Override
    public boolean cleanup() {
        // stop the HTTP client started by the constructor
        try {
            client.stop();
            // True only when the client stopped without throwing; a failure is logged and reported
            // as false rather than propagated.
            return true;
        } catch (Exception e) {
            LOGGER.error("Could not stop the HTTP client!", e);
            return false;
        }
    }

    @Override
    public List<InformationPacket<BinaryMessage>> serviceAction(Query webQuery) {
        // An immutable empty list is returned when the host cannot be reached, so callers get zero
        // packets rather than null.
        List<InformationPacket<BinaryMessage>> packets = Collections.emptyList();
        try {
            // The query expression string is used unchanged as the URL, and the call blocks until
            // the whole response has arrived.
            ContentResponse content = client.GET(webQuery.getExpression().getExpression());
            ClientAddress source = new ClientAddress(HTTP_QUERY_TYPE, webQuery.getExpression().getExpression(), "");
            // The packet topic is the first element of the query's topics, so an empty topic
            // collection throws NoSuchElementException, which is not caught here. The format falls
            // back to "HTTP" when the expression lacks the HTTP_QUERY_FORMAT attribute, and the
            // source address carries the URL.
            packets = Arrays.asList(new InformationPacket<>(source, new BasicInformation.Builder(webQuery.getTopics().iterator().next(),
                    content.getHeaders().get("Content-Type"),
                    webQuery.getExpression().getAttribute(HTTP_QUERY_FORMAT_ATTRIBUTE, HTTP_QUERY_FORMAT),
                    new ByteArrayMessage(content.getContent()))
                    .build()));
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            LOGGER.error("Could not reach remote host: " + webQuery.getExpression().getExpression(), e);
        }
        return packets;
    }

    public List<InformationPacket<BinaryMessage>> serviceAction(List<Query> dataList) {
        return null;
    }

    @Override
    public PacketBuildingLogic<Query, BinaryMessage> getLogic() {
        // Each call builds and starts a separate HttpClient, so each returned instance needs its
        // own cleanup.
        return new HttpScrapingLogic(proxy);
    }

    public String getRepositoryURI() {
        return currentURI;
    }

    public String getCurrentQueryId() {
        return currentQueryId;
    }

    public boolean cancelCurrentQuery(String queryId) {
        return false;
    }

}
