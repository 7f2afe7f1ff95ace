/*
 * Built only through Builder, whose constructor takes the index, type and id and whose build()
 * copies them into the action; the request has no body. A Delete can also be added to a Bulk,
 * which then uses only its index, type and id.
 */
package com.mitebex.apex.dao.nosql.esclient.core;

import com.mitebex.apex.dao.nosql.esclient.AbstractAction;
import com.mitebex.apex.dao.nosql.esclient.Action;

/**
 * Deletes one document: DELETE /index/type/id.
 */
public class Delete extends AbstractAction implements Action {

    private final ClientOperation operation = ClientOperation.Delete;

    private Delete(Builder builder) {
        this.indexName = builder.index;
        this.typeName = builder.type;
        this.id = builder.id;
        this.setRestMethodName("DELETE");
    }

    @Override
    public String getURI() {
        // For example, Builder("events", "b2c", "7") gives "/events/b2c/7"; a blank part is left
        // out of the path.
        return buildURI(this.indexName, this.typeName, this.id) + this.buildQueryString();
    }

    @Override
    public String getName() {
        return operation.getName();
    }

    @Override
    public ClientOperation getOperation() {
        return operation;
    }

    public static class Builder {
        private final String index;
        private final String type;
        private final String id;

        public Builder(String index, String type, String id) {
            this.index = index;
            this.type = type;
            this.id = id;
        }

        public Delete build() {
            return new Delete(this);
        }
    }
}
