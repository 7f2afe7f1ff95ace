/*
 * Holds a one-date holiday frequency. setValue must be read first, because its default of false
 * marks the frequency as not given whatever date holds.
 */
package com.mitebex.apex.web.soap;

/**
 * A holiday on one date only. setValue tells whether this frequency was given.
 */
public class SoapOneTimeOnly {
	boolean setValue;
	String date;

	public SoapOneTimeOnly() {
	}

	public boolean isSetValue() {
		return setValue;
	}

	public void setSetValue(boolean setValue) {
		this.setValue = setValue;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
