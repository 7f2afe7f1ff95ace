/*
 * Receives pushed RTP audio for one SipCall and passes it to registered listeners. When the media
 * stream signals data, transferData reads one Buffer and wraps its byte payload, offset, length
 * and audio format in an AudioData. It then hands that AudioData, together with the call, to every
 * listener in a snapshot of the listener list. The registration methods and the snapshot refill
 * share the object's monitor.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.inbound;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.media.Buffer;
import javax.media.format.AudioFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.PushBufferStream;

public class InboundDataTransferHandler extends TelviRoObject implements
		BufferTransferHandler {

	/**
	 * Master list changed by addListener, addListeners and removeListener; duplicates are allowed
	 * because it is a plain ArrayList.
	 */
	private List<InboundDataListener> listeners = new ArrayList<InboundDataListener>();

	/**
	 * Reused copy that transferData iterates; it is cleared and refilled on each delivery rather
	 * than allocated anew.
	 */
	private List<InboundDataListener> clonedListeners = new ArrayList<InboundDataListener>();

	private SipCall call;

	public InboundDataTransferHandler(SipCall call) {
		super();
		this.call = call;
	}

	@Override
	public void transferData(PushBufferStream stream) {
		if (!stream.endOfStream()) {
			Buffer buffer = new Buffer();
			try {
				stream.read(buffer);
				Object data = buffer.getData();
				// Buffers whose payload is not a byte array are skipped without notice; a read
				// failure is logged as a warning and that buffer is dropped.
				if (data instanceof byte[]) {
					byte[] audio = (byte[]) data;
					AudioData audioData = new AudioData(audio,
							buffer.getOffset(), buffer.getLength(),
							(AudioFormat) buffer.getFormat());
					// All listeners receive the same AudioData instance, so they share its backing
					// array.
					for (InboundDataListener listener : getClonedListeners()) {
						listener.onReceiveData(getCall(), audioData);
					}
				}
			} catch (IOException e) {
				logWarn(LogMessages.RTP_IO_EXCEPTION, e.getMessage());
			}
		}
	}

	public synchronized boolean addListener(InboundDataListener listener) {
		return getListeners().add(listener);
	}

	public synchronized boolean addListeners(
			Collection<InboundDataListener> listeners) {
		return getListeners().addAll(listeners);
	}

	public synchronized boolean removeListener(InboundDataListener listener) {
		return getListeners().remove(listener);
	}

	private List<InboundDataListener> getListeners() {
		return listeners;
	}

	/**
	 * Refills the shared copy under the monitor so that it matches the listeners registered at
	 * this moment.
	 */
	private synchronized List<InboundDataListener> getClonedListeners() {
		clonedListeners.clear();
		clonedListeners.addAll(listeners);
		return clonedListeners;
	}

	private SipCall getCall() {
		return call;
	}

}
