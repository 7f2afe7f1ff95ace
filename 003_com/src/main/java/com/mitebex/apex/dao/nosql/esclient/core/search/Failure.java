package com.mitebex.apex.dao.nosql.esclient.core.search;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

/**
 * This class is used to represent failures.
 *
 */
public class Failure {

	private static final String INDEX = "index";
	private static final String SHARD = "shard";
	private static final String STATUS = "status";
	private static final String REASON = "reason";
	
	private final String index;
	private final int shard;
	private final int status;
	private final String reason;
	
	/**
	 * Constructor using JsonObject.
	 * @param jobject JsonObject.
	 */
	public Failure(JsonObject jobject) {
		index = JsonUtility.getString(jobject, INDEX);
		shard = JsonUtility.getInt(jobject, SHARD);
		status = JsonUtility.getInt(jobject, STATUS);
		reason = JsonUtility.getString(jobject, REASON);
	}

	/**
	 * Returns index.
	 * @return index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * Returns shard.
	 * @return shard
	 */
	public int getShard() {
		return shard;
	}

	/**
	 * Returns status.
	 * @return status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns reason.
	 * @return reason
	 */
	public String getReason() {
		return reason;
	}
}
