/*
 * A GET with no body to /_nodes; parameters added with addParameter are the only part of the
 * request that varies.
 */
package com.mitebex.apex.dao.nosql.esclient.core;

import com.mitebex.apex.dao.nosql.esclient.AbstractAction;
import com.mitebex.apex.dao.nosql.esclient.Action;

/**
 * Asks for the nodes of the cluster: GET /_nodes.
 */
public class NodesInfo extends AbstractAction implements Action {

    private final ClientOperation operation = ClientOperation.NodesInfo;

    public NodesInfo() {
        this.setRestMethodName("GET");
    }

    @Override
    public String getURI() {
        // With no parameters the URI is exactly "/_nodes".
        return "/_nodes" + this.buildQueryString();
    }

    @Override
    public String getName() {
        return operation.getName();
    }

    @Override
    public ClientOperation getOperation() {
        return operation;
    }
}
