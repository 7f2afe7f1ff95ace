package com.mitebex.apex.dao.nosql.esclient.core.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

/**
 * This class is used to represent search hits.
 *
 */
public class Hits {
	
	private static final String TOTAL = "total";
	private static final String MAX_SCORE = "max_score";
	private static final String HITS = "hits";
	
	private final long total;
	private final double maxScore;
	private final HitElement[] hits;
	
	/**
	 * Constructor using JsonObject.
	 * @param jobject JsonObject.
	 */
	public Hits(JsonObject jobject) {
		// total counts all matches, while the hits array holds only the returned page, so its
		// length can be smaller.
		total = JsonUtility.getLong(jobject, TOTAL);
		maxScore = JsonUtility.getDouble(jobject, MAX_SCORE);
		
		JsonArray ja = JsonUtility.getArray(jobject, HITS);
		int size = ja.size();
		hits = new HitElement[size];
		for (int i = 0; i < size; i++) {
			// Every hit must be a JSON object, or getAsJsonObject throws IllegalStateException.
			JsonObject jo = ja.get(i).getAsJsonObject();
			hits[i] = new HitElement(jo);
		}
	}

	/**
	 * Returns total.
	 * @return total.
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * Returns Max Score.
	 * @return Max Score.
	 */
	public double getMaxScore() {
		return maxScore;
	}

	/**
	 * Returns HitElement array.
	 * @return HitElement array.
	 */
	public HitElement[] getHits() {
		return hits;
	}
}
