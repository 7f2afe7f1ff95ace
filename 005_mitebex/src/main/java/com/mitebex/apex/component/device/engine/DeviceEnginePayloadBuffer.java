/*
 * Holds payload messages in arrival order for use across threads, with every list access
 * synchronized on the buffer. addPayload appends, getPayload() takes the oldest message, and
 * getPayload(long) takes the first message whose id matches. Both getters remove what they return
 * and return null when nothing qualifies.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.device.LogMessages;

import java.util.ArrayList;
import java.util.List;

public class DeviceEnginePayloadBuffer extends TelviRoObject {	
	private List<DeviceEnginePayloadMessage> bufferedPayload = new ArrayList<DeviceEnginePayloadMessage>();

	public DeviceEnginePayloadMessage getPayload() {
		synchronized (this) {
			if (getBufferedPayload().size() > 0) {
				return getBufferedPayload().remove(0);
			}
			else {
				return null;
			}
		}
	}

	public DeviceEnginePayloadMessage getPayload(long deviceId) {
		DeviceEnginePayloadMessage result = null;
		synchronized (this) {
			List<DeviceEnginePayloadMessage> list = getBufferedPayload();
			for (DeviceEnginePayloadMessage message : list) {
				// The first match in arrival order wins; later messages with the same id stay
				// buffered for later calls.
				if (message.getId() == deviceId) {
					result = message;
					break;
				}
			}

			// found the message now remove it
			if (result != null) {
				list.remove(result);
			}

			return result;
		}
	}

	public void addPayload(DeviceEnginePayloadMessage payload) {
		// The log call runs before the lock is taken, so logging never holds up other threads
		// using the buffer.
		logWarn(LogMessages.SAVE_PAYLOAD, new Object[] { payload.getId() });
		synchronized (this) {
			getBufferedPayload().add(payload);
		}
	}

	private List<DeviceEnginePayloadMessage> getBufferedPayload() {
		return bufferedPayload;
	}
}
