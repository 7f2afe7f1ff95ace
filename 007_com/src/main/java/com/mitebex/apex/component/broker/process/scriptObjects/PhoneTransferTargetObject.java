/*
 * Exposes to scripts the far end of an attended transfer: its connection status, DTMF keys sent to
 * it, the digits it returns and a way to clear them, plus its phone call service.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.component.device.engine.phone.PhoneCallService;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;

public interface PhoneTransferTargetObject {
	public TransferResult getConnectionStatus();
	public void playDtmf(String keys) throws TelviroMediaException;
	public String getDigits(int index);
	public String getDigits(int index, int count);
	public String getDigits(int index, int count, String mask);
	public void clearDtmf();
	public PhoneCallService getPhoneCallService();
}
