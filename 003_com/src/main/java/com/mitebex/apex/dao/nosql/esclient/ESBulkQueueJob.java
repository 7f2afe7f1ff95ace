/*
 * Abstract with a protected constructor, so only subclasses create jobs; the index and type are
 * set once and never change.
 */
package com.mitebex.apex.dao.nosql.esclient;

/**
 * ESBulkQueueJob represents one document operation that the ESBulkQueue sends to ElasticSearch
 * with the next bulk request.
 */
public abstract class ESBulkQueueJob {

    private final String indexName;

    private final String typeName;

    protected ESBulkQueueJob(String indexName, String typeName) {
        this.indexName = indexName;
        this.typeName = typeName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getTypeName() {
        return typeName;
    }
}
