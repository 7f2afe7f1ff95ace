package com.mitebex.apex.dao.nosql.esclient.core;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.ESResult;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

/**
 * This class is used to process the index query response and to deserialize into Java Object
 * 
 */
public class IndexResult extends ESResult {

	private boolean ok;
	private String _index;
	private String _type;
	private String _id;
	private String _version;

	/**
	 * Default constructor.
	 */
	public IndexResult() {
	}

	/**
	 * Constructor with a JsonObject.
	 * 
	 * @param jobject
	 *            JsonObject
	 */
	public IndexResult(JsonObject jobject) {
		// The success flag set below mirrors "ok", so isOk() and the inherited flag always agree.
		ok = JsonUtility.getBoolean(jobject, "ok");
		_index = JsonUtility.getString(jobject, "_index");
		_type = JsonUtility.getString(jobject, "_type");
		_id = JsonUtility.getString(jobject, "_id");
		// The version is kept as a string rather than a number.
		_version = JsonUtility.getString(jobject, "_version");
		setSuccess(ok);
	}

	/**
	 * Returns ok.
	 * 
	 * @return ok.
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * Returns index.
	 * 
	 * @return index.
	 */
	public String getIndex() {
		return _index;
	}

	/**
	 * Returns type.
	 * 
	 * @return type.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Returns id.
	 * 
	 * @return id.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns version.
	 * 
	 * @return version.
	 */
	public String getVersion() {
		return _version;
	}
}
