package com.mitebex.apex.web.soap;

/**
 * Array holder. device stays null until setDevice is called.
 */
public class SoapDeviceNameList {
	SoapDeviceName[] device;

	/**
	 * @return the device
	 */
	public SoapDeviceName[] getDevice() {
		return device;
	}

	/**
	 * @param device the device to set
	 */
	public void setDevice(SoapDeviceName[] device) {
		this.device = device;
	}
}
