package com.mitebex.apex.dao.nosql.esclient;

/**
 * ESIndexBulkQueueJob represents an instance of ESBulkQueueJob that Indexes
 * into ElasticSearch.
 */
public class ESIndexBulkQueueJob extends ESBulkQueueJob {
	/**
	 * Payload that becomes the document of an Index action when the queue flushes this job.
	 */
	private final Object data;

	public ESIndexBulkQueueJob(String indexName, String typeName, Object data) {
		super(indexName, typeName);
		this.data = data;
	}

	public Object getData() {
		return this.data;
	}
}
