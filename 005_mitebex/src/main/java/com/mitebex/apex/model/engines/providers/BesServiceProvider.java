/*
 * Holds the settings of a BES protocol provider: an MDS host address and port, a device port and a
 * notification URL. Each setter validates its value with the inherited range or length check
 * before storing it, and both ports start at built-in defaults.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class BesServiceProvider extends PagerServiceProvider {

	private final int DEFAULT_MDS_HOST_PORT = 8080;
	private final int DEFAULT_DEVICE_PORT = 7874;

	private String mdsHostAddress;
	private int mdsHostPort = DEFAULT_MDS_HOST_PORT;
	private int devicePort = DEFAULT_DEVICE_PORT;
	private String notificationURL;

	public BesServiceProvider() {
		setProtocolCategory(MessageProtocol.BES);
	}

	public int getDevicePort() {
		return devicePort;
	}
	public void setDevicePort(int devicePort) {
		// Only a lower bound of 0 is given; the upper bound argument is null.
		checkRange("Device Port", devicePort, 0, null);
		this.devicePort = devicePort;
	}
	public String getMdsHostAddress() {
		return mdsHostAddress;
	}
	public void setMdsHostAddress(String mdsHostAddress) {

		checkLength("MDS Host Address", mdsHostAddress, 0, 100);
		this.mdsHostAddress = mdsHostAddress;
	}
	public int getMdsHostPort() {
		return mdsHostPort;
	}
	public void setMdsHostPort(int mdsHostPort) {
		checkRange("MDS Host Port", mdsHostPort, 0, null);
		this.mdsHostPort = mdsHostPort;
	}

	public String getNotificationURL() {
		return notificationURL;
	}

	public void setNotificationURL(String notificationURL) {
		checkLength("Notification URL", notificationURL, 0, 256);
		this.notificationURL = notificationURL;
	}
}
