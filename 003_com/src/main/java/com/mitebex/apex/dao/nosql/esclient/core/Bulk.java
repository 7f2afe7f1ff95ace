/*
 * Collects Index and Delete actions and renders them as one POST to /_bulk in newline-delimited
 * form. getData rebuilds the body from the two lists on each call, so actions added later show up
 * in the next call.
 */
package com.mitebex.apex.dao.nosql.esclient.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.AbstractAction;
import com.mitebex.apex.dao.nosql.esclient.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends index and delete operations in one request: POST /_bulk, with one action line per
 * operation, followed by the document for an index operation.
 */
public class Bulk extends AbstractAction implements Action {

    /**
     * Gson instances are thread-safe, so one shared instance serves every Bulk.
     */
    private static final Gson GSON = new Gson();

    private final ClientOperation operation = ClientOperation.Bulk;

    private final List<Index> indexes = new ArrayList<Index>();

    private final List<Delete> deletes = new ArrayList<Delete>();

    public Bulk() {
        this.setRestMethodName("POST");
    }

    public void addIndex(Index index) {
        indexes.add(index);
    }

    public void addDelete(Delete delete) {
        deletes.add(delete);
    }

    /**
     * The request has nothing to send only when both isIndexEmpty and isDeleteEmpty are true.
     */
    public boolean isIndexEmpty() {
        return indexes.isEmpty();
    }

    public boolean isDeleteEmpty() {
        return deletes.isEmpty();
    }

    @Override
    public String getURI() {
        return "/_bulk" + this.buildQueryString();
    }

    /**
     * @return the newline-separated body of the bulk request
     */
    @Override
    public Object getData() {
        StringBuilder body = new StringBuilder();
        // All index operations come before all deletes, whatever order they were added in.
        for (Index index : indexes) {
            body.append(actionLine("index", index)).append('\n');
            Object source = index.getData();
            // A String source is sent as it is; anything else is serialized with Gson, whose
            // default output has no line breaks, which keeps each document on one line.
            body.append(source instanceof String ? (String) source : GSON.toJson(source)).append('\n');
        }
        for (Delete delete : deletes) {
            body.append(actionLine("delete", delete)).append('\n');
        }
        return body.toString();
    }

    @Override
    public String getName() {
        return operation.getName();
    }

    @Override
    public ClientOperation getOperation() {
        return operation;
    }

    private static String actionLine(String actionName, AbstractAction action) {
        JsonObject target = new JsonObject();
        target.addProperty("_index", action.getIndexName());
        target.addProperty("_type", action.getTypeName());
        // Without an id the _id field is left out, so ElasticSearch assigns the id; a full line
        // looks like {"index":{"_index":"events","_type":"b2c","_id":"7"}}.
        if (action.getId() != null) {
            target.addProperty("_id", action.getId());
        }
        JsonObject line = new JsonObject();
        line.add(actionName, target);
        return line.toString();
    }
}
