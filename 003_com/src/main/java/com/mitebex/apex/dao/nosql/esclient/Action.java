package com.mitebex.apex.dao.nosql.esclient;

import com.mitebex.apex.dao.nosql.esclient.core.ClientOperation;

import java.util.Map;

/**
 * One request to ElasticSearch: the REST method and URI to call, the body to send and the headers
 * to add.
 */
public interface Action {

    /**
     * @return the URI of the request, relative to the host
     */
    String getURI();

    /**
     * @return the HTTP method of the request (GET, POST, PUT, DELETE or HEAD)
     */
    String getRestMethodName();

    /**
     * @return the body of the request: a JSON string, an object to serialize, or null
     */
    Object getData();

    /**
     * @return the headers to add to the request
     */
    Map<String, Object> getHeaders();

    /**
     * @return the operation, which decides how the response is read
     */
    ClientOperation getOperation();

    /**
     * @return the name of the operation
     */
    String getName();
}
