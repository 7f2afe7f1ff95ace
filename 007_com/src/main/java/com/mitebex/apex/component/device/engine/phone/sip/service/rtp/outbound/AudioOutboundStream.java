/*
 * Contract for outbound audio: a JMF push-buffer stream that also accepts AudioData to send and
 * can discard its pending data.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;

import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;

import javax.media.protocol.PushBufferStream;

public interface AudioOutboundStream extends PushBufferStream {
	void send(AudioData audioData) throws TelviroMediaException;

	void cleanData();
}
