/*
 * Holds payload messages in arrival order until a consumer takes them, either the oldest one or
 * the first with a given id. Every read and change of the list happens while holding this object's
 * monitor, so producers and consumers on different threads see a consistent list.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.device.LogMessages;

import java.util.List;
import java.util.ArrayList;

/**
 * This class temporary keeps message payload. If a payload is requested, this class will return it accordingly.
 * 
 */
public class DeviceEnginePayloadBuffer extends TelviRoObject {
    private List<DeviceEnginePayloadMessage> bufferedPayload = new ArrayList<DeviceEnginePayloadMessage>();

    public DeviceEnginePayloadBuffer() {
	super();
    }

    public DeviceEnginePayloadMessage getPayload() {
	synchronized (this) {
	    // An empty buffer yields null rather than blocking.
	    if (getBufferedPayload().size() > 0) {
		return getBufferedPayload().remove(0);
	    } else {
		return null;
	    }
	}
    }

    /**
     * Get specific payload.
     * 
     * @param payloadId
     */
    public DeviceEnginePayloadMessage getPayload(long payloadId) {
	DeviceEnginePayloadMessage buffByProto = null;

	synchronized (this) {
	    List<DeviceEnginePayloadMessage> payloadBuffers = getBufferedPayload();
	    // Duplicate ids are allowed; the earliest added match is returned and removed, and the
	    // others stay in the buffer.
	    for (DeviceEnginePayloadMessage next : payloadBuffers) {
		if (next.getId() == payloadId) {
		    buffByProto = next;
		    break;
		}
	    }

	    if (buffByProto != null) {
		payloadBuffers.remove(buffByProto);
	    }

	}
	return buffByProto;
    }

    public void addPayload(DeviceEnginePayloadMessage enginePayload) {
	// The warning is logged outside the lock, before the payload is appended.
	logWarn(LogMessages.SAVE_PAYLOAD, new Object[] { enginePayload.getId() });
	synchronized (this) {
	    getBufferedPayload().add(enginePayload);
	}
    }

    private List<DeviceEnginePayloadMessage> getBufferedPayload() {
	return this.bufferedPayload;
    }
}
