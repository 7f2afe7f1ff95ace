package com.mitebex.apex.dao.nosql.esclient;

/**
 * ESDeleteBulkQueueJob represents an instance of ESBulkQueueJob that Deletes
 * from ElasticSearch.
 */
public class ESDeleteBulkQueueJob extends ESBulkQueueJob {
	/**
	 * Id of the document deleted when the queue flushes this job.
	 */
	private final String id;

	public ESDeleteBulkQueueJob(String indexName, String typeName, String id) {
		super(indexName, typeName);
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
