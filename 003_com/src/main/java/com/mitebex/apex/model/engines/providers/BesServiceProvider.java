package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class BesServiceProvider extends PagerServiceProvider {

	private static final long serialVersionUID = -8232402557579598459L;

	private final int DEFAULT_MDS_HOST_PORT = 8080;
	private final int DEFAULT_DEVICE_PORT = 7874;

	private String mdsHostAddress;
	private int mdsHostPort = DEFAULT_MDS_HOST_PORT;
	private int devicePort = DEFAULT_DEVICE_PORT;
	private String notificationURL;

	/**
	 * Indicates if double or single POST request is used. When set to double,
	 * a POST of a single content page followed by subsequent POST(s) of the
	 * remaining pages is performed. When set to single, a single POST is
	 * performed to send all content pages. Default value is single.
	 */
	private BesPostMethod postMethod = BesPostMethod.SINGLE;

	public BesServiceProvider() {
		super();
		setProtocolCategory(MessageProtocol.BES);
	}

	public int getDevicePort() {
		return devicePort;
	}

	public void setDevicePort(int devicePort) {
		checkRange("", devicePort, 0, null); //$NON-NLS-1$
		this.devicePort = devicePort;
	}

	public String getMdsHostAddress() {
		return mdsHostAddress;
	}

	public void setMdsHostAddress(String mdsHostAddress) {
		checkLength("", mdsHostAddress, 0, 100); //$NON-NLS-1$
		this.mdsHostAddress = mdsHostAddress;
	}

	public int getMdsHostPort() {
		return mdsHostPort;
	}

	public void setMdsHostPort(int mdsHostPort) {
		checkRange("", mdsHostPort, 0, null);//$NON-NLS-1$
		this.mdsHostPort = mdsHostPort;
	}

	public String getNotificationURL() {
		return notificationURL;
	}

	public void setNotificationURL(String notificationURL) {
		checkLength("", notificationURL, 0, 256); //$NON-NLS-1$
		this.notificationURL = notificationURL;
	}

	public BesPostMethod getPostMethod() {
		return postMethod;
	}

	public void setPostMethod(BesPostMethod postMethod) {
		this.postMethod = postMethod;
	}

	/**
	 * @return name of given post method
	 */
	public String getPost() {
		return getPostMethod().toString();
	}
	
	/**
	 * Indicates if double or single POST request is used.
	 */
	public enum BesPostMethod {
		SINGLE (""), //$NON-NLS-1$
		DOUBLE (""); //$NON-NLS-1$
		
		private final String name;
		
		private BesPostMethod(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
}
