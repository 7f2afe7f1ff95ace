/*
 * Lists device types as a serializable enum, each constant carrying a string code.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import java.io.Serializable;

public enum DeviceTypeDTO implements Serializable {
	EMAIL("EMAIL"),
	VOICE("VOICE"),
	TEXT_PHONE("TEXT_PHONE"),
	TEXT_PAGER("TEXT_PAGER"),
	NUMERIC_PAGER("NUMERIC_PAGER"),
	VIRTUAL("VIRTUAL"),
	BES("BES"),
	IM("IM"),
	BROWSER("BROWSER"),
	GENERIC("GENERIC"),
	APPLE_PUSH("APPLE_PUSH"),
	FAX("FAX");

	/**
	 * Each constant passes its own name as type, so getType() returns the same text as name(); for
	 * example, FAX yields "FAX".
	 */
	private String type;

	private DeviceTypeDTO(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

}
