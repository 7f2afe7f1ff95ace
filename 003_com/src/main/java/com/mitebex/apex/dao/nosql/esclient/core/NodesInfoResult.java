package com.mitebex.apex.dao.nosql.esclient.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.ESResult;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to represent result of Node.
 *
 */
public class NodesInfoResult extends ESResult {
	
	private static final String OK = "ok";
	private static final String CLUSTER_NAME = "cluster_name";
	private static final String NODES = "nodes";
	
	private final boolean ok;
	private final String clusterName;
	private final List<NodeInfo> nodes;
	
	/**
	 * Constructor.
	 */
	public NodesInfoResult() {
		ok = false;
		clusterName = null;
		// The default result is never ok and holds an immutable empty node list.
		nodes = Collections.emptyList();
	}

	/**
	 * Constructor with a JSON Object.
	 * @param jobject JsonObject
	 */
	public NodesInfoResult(JsonObject jobject) {
		ok = JsonUtility.getBoolean(jobject, OK);
		clusterName = JsonUtility.getString(jobject, CLUSTER_NAME);
		
		nodes = new ArrayList<NodeInfo>();
		// A missing "nodes" object leaves an empty list rather than null.
		JsonObject el = JsonUtility.getObject(jobject, NODES);
		if (el != null) {
			Set<Map.Entry<String, JsonElement>> els = el.entrySet();
			// Map keys (node ids) are dropped; the list follows the order Gson keeps for the
			// entries.
			for (Map.Entry<String, JsonElement> e : els) {
				// Each node value must be a JSON object, otherwise the cast throws
				// ClassCastException.
				nodes.add(new NodeInfo((JsonObject)e.getValue()));
			}
		}
	}
	
	/**
	 * Returns ok.
	 * @return ok.
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * Return cluster name.
	 * @return cluster name
	 */
	public String getclusterName() {
		return clusterName;
	}

	/**
	 * Return List of Nodes.
	 * @return List of Nodes.
	 */
	public List<NodeInfo> getNodes() {
		return nodes;
	}
	
}
