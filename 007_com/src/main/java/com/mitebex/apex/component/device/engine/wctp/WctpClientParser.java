package com.mitebex.apex.component.device.engine.wctp;

import com.arch.wctp.WctpClientReceive;
import com.mitebex.apex.TelviRoObject;

/**
 * This is a wrapper class of WctpClientReceive.
 */
final class WctpClientParser extends TelviRoObject {
	WctpClientReceive receiver = new WctpClientReceive();

	public boolean checkIfDelivered(String response) {
		return getReceiver().checkIfDelivered(response);
	}
	
	public boolean checkIfQueued(String response) {
		return getReceiver().checkIfQueued(response);
	}
	
	public String checkForReply(String response) {
		return getReceiver().checkForReply(response);
	}
	/**
	 * Description:  Returns the description associated with a response
	 *               code.
	 * @param int - response code
	 * @return String - description
	 */
	public String findCode(int response) {
		return getReceiver().findCode(response);
	}
	/**
	 * Description:  Returns the Response code from the submitResponse.
	 * @param String - url encoded submitResponse
	 * @return int - response code
	 */
	public int getResponseCode(String response) {
		return getReceiver().getResponseCode(response);
	}

	public String getToken(String response) {
		return getReceiver().getToken(response);
	}

	public String getTrackingCode(String response) {
		return getReceiver().getTrackingCode(response);
	}

	private WctpClientReceive getReceiver() {
		return this.receiver;
	}
}
