/*
 * Pairs a device identifier with its requested position. Neither value is validated here, so zero,
 * negative or repeated orders pass through unchanged.
 */
package com.mitebex.apex.web.soap;

/**
 * The new position (order, from 1) of one device, given by identifier.
 */
public class SoapOrderDevice {
	long identifier;
	int order;

	public SoapOrderDevice() {
	}

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
