/*
 * Each method takes the action of one operation and returns the matching result type; setHostUrls
 * picks the target hosts and registerEventListener hooks in connection failure reporting.
 */
package com.mitebex.apex.dao.nosql.esclient;

import com.mitebex.apex.dao.nosql.esclient.core.Bulk;
import com.mitebex.apex.dao.nosql.esclient.core.BulkResult;
import com.mitebex.apex.dao.nosql.esclient.core.Index;
import com.mitebex.apex.dao.nosql.esclient.core.IndexResult;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfo;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfoResult;
import com.mitebex.apex.dao.nosql.esclient.core.Search;
import com.mitebex.apex.dao.nosql.esclient.core.search.SearchResult;

import java.io.IOException;
import java.util.List;

/**
 * Client that performs operations against ElasticSearch.
 */
public interface ESClient {

    /**
     * Sets the URLs of the hosts to send the requests to.
     */
    void setHostUrls(List<String> servers);

    /**
     * Declared to throw any Exception, as index and bulk are too; only search narrows this to
     * IOException.
     */
    NodesInfoResult queryNodeInfo(NodesInfo clientRequest) throws Exception;

    IndexResult index(Index clientRequest) throws Exception;

    /**
     * One result covers the whole batch, in which Bulk puts index operations before deletes.
     */
    BulkResult bulk(Bulk clientRequest) throws Exception;

    SearchResult search(Search clientRequest) throws IOException;

    /**
     * Registers a listener to tell about failed connections.
     */
    void registerEventListener(ESClientEventListener listener);
}
