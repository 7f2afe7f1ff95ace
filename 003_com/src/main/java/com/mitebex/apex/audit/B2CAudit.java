/*
 * Holds one audit record: its type, status, timestamp, organization id, event id, an optional
 * response text and a map of extra string data. Every field is set once by a constructor and only
 * read afterwards, except the data map. That map can grow through the addData overloads, which
 * create a HashMap if none exists and store numbers as decimal strings.
 */
package com.mitebex.apex.audit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class B2CAudit {

	private B2CAuditType type;
	private B2CStatus status;
	private Date timestamp;
	private int orgId;
	private long eventId;
	private String response;
	private Map<String, String> data;

	/**
	 * This form leaves response null.
	 */
	public B2CAudit(B2CAuditType type, B2CStatus status, Date timestamp, int orgId, long eventId, Map<String, String> data) {
		this.type = type;
		this.status = status;
		this.timestamp = timestamp;
		this.orgId = orgId;
		this.eventId = eventId;
		// The caller's map is stored by reference, so later addData calls write into that same
		// map, and getData returns it.
		this.data = data;
	}

	public B2CAudit(B2CAuditType type, B2CStatus status, Date timestamp, int orgId, long eventId, String response, Map<String, String> data) {
		this.type = type;
		this.status = status;
		this.timestamp = timestamp;
		this.orgId = orgId;
		this.eventId = eventId;
		this.response = response;
		this.data = data;
	}

	public B2CAuditType getType() {
		return type;
	}

	public B2CStatus getStatus() {
		return status;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public int getOrgId() {
		return orgId;
	}

	public long getEventId() {
		return eventId;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void addData(String name, String value) {
		// data is null here only when a constructor received null. A repeated name replaces the
		// earlier value.
		if(data == null){
			data = new HashMap<String, String>();
		}
		data.put(name, value);
	}

	public void addData(String name, int value){
		if(data == null){
			data = new HashMap<String, String>();
		}
		// addData("count", 42) stores the string "42".
		data.put(name, Integer.toString(value));
	}

	public void addData(String name, long value){
		if(data == null){
			data = new HashMap<String, String>();
		}
		data.put(name, Long.toString(value));
	}

	public String getResponse() {
		return response;
	}
}
