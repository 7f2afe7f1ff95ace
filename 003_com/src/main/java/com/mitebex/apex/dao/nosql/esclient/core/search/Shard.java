package com.mitebex.apex.dao.nosql.esclient.core.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * This class is used to represent Shard info.
 *
 */
public class Shard {
	
	private static final String TOTAL = "total";
	private static final String SUCCESSFUL = "successful";
	private static final String FAILED = "failed";
	private static final String FAILURES = "failures";
	
	private final long total;
	private final long successful;
	private final long failed;
	private final Failure failures[];
	
	/**
	 * Constructor using JSONObject.
	 * @param jobject JsonObject.
	 */
	public Shard(JsonObject jobject) {
		// total, successful and failed are required; a missing key makes get return null and this
		// throws NullPointerException.
		total = jobject.get(TOTAL).getAsLong();
		successful = jobject.get(SUCCESSFUL).getAsLong();
		failed = jobject.get(FAILED).getAsLong();
		
		// failures is null when the key is absent and an empty array when present but empty.
		if (jobject.has(FAILURES)) {
			JsonArray ja = jobject.get(FAILURES).getAsJsonArray();
			int size = ja.size();
			failures = new Failure[size];
			for (int i = 0; i < size; i++) {
				JsonObject jo = ja.get(i).getAsJsonObject();
				failures[i] = new Failure(jo);
			}
		} else {
			failures = null;
		}
	}

	/**
	 * Returns total.
	 * @return total value.
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * Returns successful.
	 * @return successful.
	 */
	public long getSuccessful() {
		return successful;
	}

	/**
	 * Returns failed value.
	 * @return failed value.
	 */
	public long getFailed() {
		return failed;
	}

	/**
	 * Returns failure associated with Shard info.
	 * @return failure.
	 */
	public Failure[] getFailures() {
		return failures;
	}
}
