package com.mitebex.apex.dao.nosql.esclient.core;

import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;

/**
 * This class is used to represent Node info.
 *
 */
public class NodeInfo {
	
	private static final String NAME = "name";
	private static final String T_ADDRESS = "transport_address";
	private static final String HOSTNAME = "hostname";
	private static final String VERSION = "version";
	private static final String H_ADDRESS = "http_address";
	
	private final String name;
	private final String transportAddress;
	private final String hostname;
	private final String version;
	private final String httpAddress;
	
	/**
	 * Constructor with a JSONObject.
	 * @param jobject JsonObject
	 */
	public NodeInfo(JsonObject jobject) {
		name = JsonUtility.getString(jobject, NAME);
		transportAddress = JsonUtility.getString(jobject, T_ADDRESS);
		hostname = JsonUtility.getString(jobject, HOSTNAME);
		version = JsonUtility.getString(jobject, VERSION);
		httpAddress = JsonUtility.getString(jobject, H_ADDRESS);
	}

	/**
	 * Returns name.
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns transport address.
	 * @return transport address
	 */
	public String getTransportAddress() {
		return transportAddress;
	}

	/**
	 * Returns hostname
	 * @return hostname
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Returns version
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns http address
	 * @return http address
	 */
	public String getHttpAddress() {
		return httpAddress;
	}
}
