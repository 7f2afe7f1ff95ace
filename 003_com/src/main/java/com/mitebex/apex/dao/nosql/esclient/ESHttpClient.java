/*
 * Performs Elasticsearch REST calls over Commons HttpClient, with failover between hosts. Each
 * public operation picks a host from the inherited round-robin list and calls execute. execute
 * builds the URL and HTTP method, sends the request with a Connection: close header, and hands the
 * body and status to the matching result builder. On an IOException, handleIOException notifies
 * registered listeners, logs, and moves to the next host, rethrowing only when that host is the
 * one that just failed. The HttpClient must be set before any operation runs.
 */
package com.mitebex.apex.dao.nosql.esclient;

import com.google.gson.Gson;
import com.mitebex.apex.dao.nosql.LogMessages;
import com.mitebex.apex.dao.nosql.esclient.core.Bulk;
import com.mitebex.apex.dao.nosql.esclient.core.BulkResult;
import com.mitebex.apex.dao.nosql.esclient.core.ClientOperation;
import com.mitebex.apex.dao.nosql.esclient.core.Index;
import com.mitebex.apex.dao.nosql.esclient.core.IndexResult;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfo;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfoResult;
import com.mitebex.apex.dao.nosql.esclient.core.Search;
import com.mitebex.apex.dao.nosql.esclient.core.search.SearchResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * ESHttpClient represent the client responsible for performing operations
 * against ElasticSearch.
 */
public class ESHttpClient extends AbstractESClient implements ESClient {
    private HttpClient httpClient;
    /**
     * Copy-on-write, so listeners can be added while triggerConnectionEvent is iterating without a
     * ConcurrentModificationException.
     */
    private List<ESClientEventListener> listeners = new CopyOnWriteArrayList<ESClientEventListener>();

    private static final Gson SERIALIZATION_GSON = new Gson();

    @Override
    public NodesInfoResult queryNodeInfo(NodesInfo clientRequest) throws Exception {
        String candidateURL = getESHostUrl();

        // Loops only on IOException: any other exception ends the call, and any response, even a
        // non-2xx one, returns at once.
        while (true) {
            try {
                return (NodesInfoResult) execute(clientRequest, candidateURL);
            } catch (IOException ex) {
                candidateURL = handleIOException(candidateURL, ex);
            }
        }
    }

    @Override
    public IndexResult index(Index clientRequest) throws Exception {
        String candidateURL = getESHostUrl();

        while (true) {
            try {
                return (IndexResult) execute(clientRequest, candidateURL);
            } catch (IOException ex) {
                candidateURL = handleIOException(candidateURL, ex);
            }
        }
    }

    @Override
    public BulkResult bulk(Bulk clientRequest) throws Exception {
        String candidateURL = getESHostUrl();

        while (true) {
            try {
                return (BulkResult) execute(clientRequest, candidateURL);
            } catch (IOException ex) {
                candidateURL = handleIOException(candidateURL, ex);
            }
        }
    }

    /**
     * Uses the same failover loop as the other operations but declares only IOException, which is
     * all that handleIOException rethrows.
     */
    @Override
    public SearchResult search(Search clientRequest) throws IOException {
        String candidateURL = getESHostUrl();
        SearchResult r = null;

        while (true) {
            try {
                r = (SearchResult) execute(clientRequest, candidateURL);
                break;
            } catch (IOException ex) {
                candidateURL = handleIOException(candidateURL, ex);
            }
        }

        return r;
    }

    @Override
    public void registerEventListener(ESClientEventListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Only POST and PUT carry a body, sent as UTF-8 text/plain. The method name is matched
     * ignoring case, and any other name yields null.
     */
    protected HttpMethod constructHttpMethod(String methodName, String url, Object data) throws UnsupportedEncodingException {

        if (methodName.equalsIgnoreCase("POST")) {
            PostMethod httpPost = new PostMethod(url);
            if (data != null) {
                httpPost.setRequestEntity(new StringRequestEntity(createJsonStringEntity(data), "text/plain", "UTF-8"));
            }
            return httpPost;
        } else if (methodName.equalsIgnoreCase("PUT")) {
            PutMethod httpPut = new PutMethod(url);
            if (data != null) {
                httpPut.setRequestEntity(new StringRequestEntity(createJsonStringEntity(data), "text/plain", "UTF-8"));
            }
            return httpPut;
        } else if (methodName.equalsIgnoreCase("DELETE")) {
            return new DeleteMethod(url);
        } else if (methodName.equalsIgnoreCase("GET")) {
            return new GetMethod(url);
        } else if (methodName.equalsIgnoreCase("HEAD")) {
            return new HeadMethod(url);
        }

        return null;
    }

    private ESResult execute(Action clientRequest, String serverURL) throws IOException {
        String elasticSearchRestUrl = getRequestURL(serverURL, clientRequest.getURI());
        HttpMethod request = constructHttpMethod(clientRequest.getRestMethodName(),
                elasticSearchRestUrl,
                clientRequest.getData());

        // Asks the server to close the connection after the response rather than keep it alive.
        request.addRequestHeader("Connection", "close");
        if (!clientRequest.getHeaders().isEmpty()) {
            for (Map.Entry<String, Object> header : clientRequest.getHeaders().entrySet()) {
                // Values are converted by string concatenation, so a null value is sent as the
                // text null.
                request.addRequestHeader(header.getKey(), header.getValue() + "");
            }
        }
        // Connection problems surface here as an IOException for the caller's failover loop. An
        // error status does not throw; the result builders handle it.
        this.getHttpClient().executeMethod(request);
        StatusLine statusLine = request.getStatusLine();

        return deserializeResponse(clientRequest.getOperation(),
                request.getResponseBodyAsString(),
                statusLine);
    }

    private void triggerConnectionEvent(ESConnectionFailureEvent event) {
        for (ESClientEventListener listener : this.listeners) {
            listener.onESConnectionFailure(event);
        }
    }

    private String createJsonStringEntity(Object data) {
        // A String is taken to be JSON already and sent unchanged; any other object is serialized
        // by Gson.
        if (data instanceof String) {
            return (String) data;
        }

        return SERIALIZATION_GSON.toJson(data);
    }

    /**
     * Dispatches on the operation type; an operation without a branch here yields a null result.
     */
    private ESResult deserializeResponse(ClientOperation operation, String response, StatusLine statusLine) throws IOException {
        if (operation == ClientOperation.Search) {
            return createESSearchResult(response, statusLine);
        }
        if (operation == ClientOperation.Index) {
            return createESIndexResult(response, statusLine);
        }
        if (operation == ClientOperation.NodesInfo) {
            return createESNodesInfoResult(response, statusLine);
        }
        if (operation == ClientOperation.Bulk) {
            return createESBulkResult(response, statusLine);
        }

        return null;
    }

    private String handleIOException(String candidateURL, IOException ex) throws IOException {
        triggerConnectionEvent(new ESConnectionFailureEvent(candidateURL));
        logError(LogMessages.CONNECTION_FAILED, candidateURL);

        // Takes the next host from this client's own rotation, not from the factory's list, which
        // the listener may have just shrunk. With one host the iterator wraps back to the same
        // URL, the equality check matches and the original exception is rethrown. With [a, b], a
        // failure on a moves on to b.
        String nextURL = getESHostUrl();
        if (nextURL.equals(candidateURL)) {
            throw ex;
        }

        return nextURL;
    }

    private HttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * Must be called before any operation; the factory's getESClient sets a new HttpClient on each
     * client it builds.
     */
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
