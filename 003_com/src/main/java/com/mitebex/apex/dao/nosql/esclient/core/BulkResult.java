package com.mitebex.apex.dao.nosql.esclient.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.ESResult;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to process the bulk query response and to deserialize into Java Object
 *
 */
public class BulkResult extends ESResult {
	
	private static final String TOOK = "took";
	private static final String ITEMS = "items";
	
	private long took;
	private List<IndexResult> items;
	private boolean failed;
	
	/**
	 * Default constructor.
	 */
	public BulkResult() {
	}
	
	/**
	 * Constructor with a JsonObject.
	 * @param jobject JsonObject
	 */
	public BulkResult(JsonObject jobject) {
		// Each response item is read only through its "index" object; other item keys are not
		// looked at.
		took = JsonUtility.getLong(jobject, TOOK);
		items = new ArrayList<IndexResult>();
		JsonArray el = JsonUtility.getArray(jobject, ITEMS);
		for (int i = 0; i < el.size(); i++) {
			items.add(new IndexResult((JsonObject)((JsonObject)el.get(i)).get("index")));
		}
	}
	
	/**
	 * Constructor with a success flag.
	 * @param ok true if success else false.
	 */
	public BulkResult(boolean ok) {
		setSuccess(ok);
	}
	
	@Override
	public void setSuccess(boolean success) {
		super.setSuccess(success);
		failed = !success;
	}
	
	/**
	 * Gets list of failed id 
	 * @return list of failed id
	 */
	public List<String> getFailedIds() {
		// A result built by the default or boolean constructor has null items, so it yields an
		// empty list.
		if (items != null) {
			List<String> fids = new ArrayList<String>();
			for (IndexResult ir : items) {
				if (!ir.isOk()) {
					fids.add(ir.getId());
				}
			}
			return fids;
		}
		return Collections.emptyList();
	}
	
	/**
	 * Computed from items and the success flag; null or empty items give true unless set failed.
	 */
	public boolean isOk() {
		boolean allSuccess = true;
		if (items != null) {
			for (IndexResult ir : items) {
				if (!ir.isOk()) {
					allSuccess = false;
					break;
				}
			}
		}
		return allSuccess && !failed;
	}
	
	/**
	 * Returns took time.
	 * @return took.
	 */
	public long getTook() {
		return took;
	}
}
