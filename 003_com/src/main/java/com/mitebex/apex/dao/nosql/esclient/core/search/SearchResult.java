package com.mitebex.apex.dao.nosql.esclient.core.search;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.ESResult;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;
import com.mitebex.apex.dao.nosql.esclient.core.search.facet.Facet;

/**
 * This class is used to process the search query response and to deserialize into Java Object
 * 
 */
public class SearchResult extends ESResult {

	private static final String TOOK = "took";
	private static final String TIMED_OUT = "timed_out";
	private static final String FACETS = "facets";
	private static final String HITS = "hits";
	private static final String SHARDS = "_shards";

	private final long took;
	private final boolean timedOut;
	private final Shard shards;
	private final Hits hits;
	private final Facet facet;

	/**
	 * Constructor with a JsonObject.
	 * 
	 * @param jobject
	 *            JsonObject
	 */
	public SearchResult(JsonObject jobject) {
		took = JsonUtility.getLong(jobject, TOOK);
		timedOut = JsonUtility.getBoolean(jobject, TIMED_OUT);

		// Each section is optional; an absent key leaves its field null, so callers must
		// null-check shards, hits and facet.
		if (jobject.has(SHARDS)) {
			shards = new Shard(jobject.get(SHARDS).getAsJsonObject());
		} else {
			shards = null;
		}

		if (jobject.has(HITS)) {
			hits = new Hits(jobject.get(HITS).getAsJsonObject());
		} else {
			hits = null;
		}

		if (jobject.has(FACETS)) {
			// All facets are held in one Facet built from the whole "facets" object.
			facet = new Facet(jobject.get(FACETS).getAsJsonObject());
		} else {
			facet = null;
		}
	}

	/**
	 * Constructor.
	 */
	public SearchResult() {
		shards = null;
		hits = null;
		facet = null;
		took = 0L;
		timedOut = false;
	}

	/**
	 * Returns took.
	 * 
	 * @return took.
	 */
	public long getTook() {
		return took;
	}

	/**
	 * Returns timedOut.
	 * 
	 * @return timedOut.
	 */
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * Returns Shard.
	 * 
	 * @return shard
	 */
	public Shard getShards() {
		return shards;
	}

	/**
	 * Returns Hit.
	 * 
	 * @return hits
	 */
	public Hits getHits() {
		return hits;
	}

	/**
	 * Returns Facet.
	 * 
	 * @return facet
	 */
	public Facet getFacet() {
		return facet;
	}

}
