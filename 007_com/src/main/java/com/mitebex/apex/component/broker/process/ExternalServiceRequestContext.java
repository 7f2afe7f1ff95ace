/*
 * Bundles an incident string and a request ScriptObject with the epoch-millisecond time the holder
 * was built; getRequestObjectName reads the name straight from the stored request object.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;

public class ExternalServiceRequestContext {
	private String incident;
	private ScriptObject requestObject;
	/**
	 * Set only in the constructor and has no setter, so it keeps the construction time even after
	 * incident or request object are replaced.
	 */
	private long createdTime;

	public ExternalServiceRequestContext(String incident, ScriptObject requestObject) {
		super();
		this.incident = incident;
		this.requestObject = requestObject;
		// captured time in epoch
		this.createdTime = new Date().getTime();
	}

	public String getIncident() {
		return incident;
	}

	public void setIncident(String incident) {
		this.incident = incident;
	}

	public ScriptObject getRequestObject() {
		return requestObject;
	}

	public void setRequestObject(ScriptObject requestObject) {
		this.requestObject = requestObject;
	}

	/**
	 * Dereferences the request object without a check, so a null request object makes this throw
	 * NullPointerException.
	 */
	public String getRequestObjectName() {
		return getRequestObject().getName();
	}

	public long getCreatedTime() {
		return createdTime;
	}

}
