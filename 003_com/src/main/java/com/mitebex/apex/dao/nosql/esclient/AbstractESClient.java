/*
 * Provides the shared plumbing for Elasticsearch HTTP clients: rotating through a list of host
 * URLs, joining a host and a request path into a full URL, and turning a raw response body plus
 * its HTTP status line into a typed result object. Subclasses call getESHostUrl to pick a server
 * and getRequestURL to build the address, then call one of the createES*Result methods once the
 * call returns. One lazily built Gson instance, configured with custom deserializers for search,
 * node-info and bulk responses, parses every successful body.
 */
package com.mitebex.apex.dao.nosql.esclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.nosql.esclient.core.BulkResult;
import com.mitebex.apex.dao.nosql.esclient.core.BulkResultDeserializer;
import com.mitebex.apex.dao.nosql.esclient.core.IndexResult;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfoResult;
import com.mitebex.apex.dao.nosql.esclient.core.NodesInfoResultDeserializer;
import com.mitebex.apex.dao.nosql.esclient.core.search.SearchResult;
import com.mitebex.apex.dao.nosql.esclient.core.search.SearchResultDeserializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.StatusLine;

public abstract class AbstractESClient extends TelviRoObject implements ESClient {
    /**
     * setHostUrls appends to this list and never replaces it. getESHostUrl reads the list through
     * an iterator, so with no URLs the first call fails with NoSuchElementException.
     */
    private List<String> hostUrls = new ArrayList<String>();
    /**
     * Keeps the position in hostUrls between calls; it is null until the first getESHostUrl call.
     */
    private Iterator<String> hostUrlIterator;

    private Gson deserializationGson;

    /**
     * Shared by all instances; the adapters are registered once in the static block, before any
     * create() call.
     */
    private static GsonBuilder GSON_BUILDER = new GsonBuilder();

    static {
        GSON_BUILDER.registerTypeAdapter(SearchResult.class, new SearchResultDeserializer());
        GSON_BUILDER.registerTypeAdapter(NodesInfoResult.class, new NodesInfoResultDeserializer());
        GSON_BUILDER.registerTypeAdapter(BulkResult.class, new BulkResultDeserializer());
    }

    @Override
    public void setHostUrls(List<String> servers) {
        hostUrls.addAll(servers);
    }

    /**
     * Round-robin: returns the next URL and restarts from the first once the iterator is
     * exhausted. For [a, b], successive calls give a, b, a, b.
     */
    protected String getESHostUrl() {
        if (hostUrlIterator != null && hostUrlIterator.hasNext()) {
            return hostUrlIterator.next();
        }
        hostUrlIterator = hostUrls.iterator();
        return hostUrlIterator.next();
    }

    protected SearchResult createESSearchResult(String json, StatusLine statusLine) {
        // Integer division keeps only the hundreds digit, so any 2xx code such as 200 or 201
        // counts as success. A 404 gives 4 and takes the failure path, which skips parsing and
        // keeps the raw body plus the reason phrase.
        if (statusLine.getStatusCode() / 100 == 2) {
            SearchResult result = getDeserializationGson().fromJson(json, SearchResult.class);
            result.setJson(json);
            result.setSuccess(true);

            return result;
        }

        SearchResult result = new SearchResult();
        result.setJson(json);
        result.setSuccess(false);
        result.setErrorMessage(statusLine.getReasonPhrase());

        return result;
    }

    protected IndexResult createESIndexResult(String json, StatusLine statusLine) {
        if (statusLine.getStatusCode() / 100 == 2) {
            IndexResult result = getDeserializationGson().fromJson(json, IndexResult.class);
            result.setJson(json);
            // Unlike search, a 2xx status alone is not enough here: success also depends on the ok
            // flag parsed from the body.
            result.setSuccess(result.isOk());

            return result;
        }

        IndexResult result = new IndexResult();
        result.setJson(json);
        result.setSuccess(false);
        result.setErrorMessage(statusLine.getReasonPhrase());

        return result;
    }

    protected BulkResult createESBulkResult(String json, StatusLine statusLine) {
        if (statusLine.getStatusCode() / 100 == 2) {
            BulkResult result = getDeserializationGson().fromJson(json, BulkResult.class);
            result.setJson(json);
            // As with index results, success mirrors the parsed ok flag rather than the status
            // code alone.
            result.setSuccess(result.isOk());

            return result;
        }

        BulkResult result = new BulkResult();
        result.setJson(json);
        result.setSuccess(false);
        result.setErrorMessage(statusLine.getReasonPhrase());

        return result;
    }

    protected NodesInfoResult createESNodesInfoResult(String json, StatusLine statusLine) {
        if (statusLine.getStatusCode() / 100 == 2) {
            NodesInfoResult result = getDeserializationGson().fromJson(json, NodesInfoResult.class);
            result.setJson(json);
            result.setSuccess(true);

            return result;
        }

        NodesInfoResult result = new NodesInfoResult();
        result.setJson(json);
        result.setSuccess(false);
        result.setErrorMessage(statusLine.getReasonPhrase());

        return result;
    }

    protected String getRequestURL(String hostUrl, String uri) {
        String serverUrl = hostUrl.endsWith("/") ? hostUrl.substring(0, hostUrl.length() - 1) : hostUrl;

        StringBuilder sb = new StringBuilder(serverUrl);
        sb.append(uri.startsWith("/") ? uri : "/" + uri);

        return sb.toString();
    }

    /**
     * Synchronized so that concurrent first calls build only one Gson; later calls return the
     * cached instance.
     */
    private synchronized Gson getDeserializationGson() {
        if (deserializationGson == null) {
            deserializationGson = GSON_BUILDER.create();
        }

        return deserializationGson;
    }
}
