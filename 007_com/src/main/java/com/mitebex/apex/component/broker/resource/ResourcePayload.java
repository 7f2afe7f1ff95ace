/*
 * Holds a resource's type identifier together with an optional URL and raw byte value, set and
 * read through plain accessors.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;

public class ResourcePayload extends TelviRoObject {
	private ResourceTypeIdentifier resourceType;
	private String resourceURL;
	private byte[] resourceValue;
		
	/**
	 * Constructor
	 */
	public ResourcePayload() {
		super();
		resourceURL = null;
		resourceValue = null;
	}
	
	public ResourceTypeIdentifier getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceTypeIdentifier resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceURL() {
		return resourceURL;
	}

	public void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}

	public byte[] getResourceValue() {
		return resourceValue;
	}

	/**
	 * Keeps the caller's array reference, so later edits to that array show through
	 * getResourceValue.
	 */
	public void setResourceValue(byte[] resourceValue) {
		this.resourceValue = resourceValue;
	}
}
