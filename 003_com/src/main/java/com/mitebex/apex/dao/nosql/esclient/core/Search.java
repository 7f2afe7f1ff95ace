/*
 * The query text given to the constructor becomes the body unchanged, and the URI is rebuilt from
 * the collected index and type names each time getURI is called.
 */
package com.mitebex.apex.dao.nosql.esclient.core;

import com.mitebex.apex.dao.nosql.esclient.AbstractAction;
import com.mitebex.apex.dao.nosql.esclient.Action;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Runs a JSON query: POST /indexes/types/_search, where several indexes or types are separated by
 * commas.
 */
public class Search extends AbstractAction implements Action {

    private final ClientOperation operation = ClientOperation.Search;

    private final List<String> indexes = new ArrayList<String>();

    private final List<String> types = new ArrayList<String>();

    public Search(String query) {
        this.setData(query);
        this.setRestMethodName("POST");
    }

    public void addIndex(String index) {
        indexes.add(index);
    }

    public void addType(String type) {
        types.add(type);
    }

    @Override
    public String getURI() {
        // Names are joined with commas and blank parts are dropped: indexes a and b with no types
        // give "/a,b/_search", and no indexes or types give "/_search".
        return buildURI(StringUtils.join(indexes, ","), StringUtils.join(types, ","), null) + "/_search"
                + this.buildQueryString();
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
