/*
 * Wraps an array of SoapOrderDevice, which is null until setDevice runs.
 */
package com.mitebex.apex.web.soap;

public class SoapOrderDevices {

	SoapOrderDevice[] device;

	public SoapOrderDevice[] getDevice() {
		return device;
	}

	public void setDevice(SoapOrderDevice[] device) {
		this.device = device;
	}
}
