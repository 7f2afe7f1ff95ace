/*
 * Buffers one call's inbound audio frames for a reader. onReceiveData copies each payload into a
 * shared ring of (64 + 1) * 160 = 10400 bytes, repoints the frame at that copy and queues it. Any
 * older queued frame whose bytes the copy overwrote is marked discarded, and the readers skip such
 * frames. All methods lock the handler, and each arrival wakes a reader waiting in
 * getData(timeout).
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;
import com.mitebex.foundation.utility.CircularQueue;

public class SipInboundDataHandler extends TelviRoObject implements InboundDataListener
{
	private static final int MAX_BUFFERED_PACK = 64;

	private CircularQueue<AudioData> audioBuffer;
	private byte[] buffer = new byte[(MAX_BUFFERED_PACK + 1) * 160];
	private int tail = 0;
	private SipCallImpl call;

	public SipInboundDataHandler(SipCallImpl call)
	{
		this.call = call;
		audioBuffer = new CircularQueue<AudioData>(MAX_BUFFERED_PACK);
	}
	
	public synchronized void onReceiveData(SipCall call, AudioData audioData)
	{
		// Frames from other calls are ignored; call ids are compared ignoring case.
		if(!call.getCallId().equalsIgnoreCase(getCall().getCallId()))
			return;

		// A frame that would run past the end restarts at 0: with tail 10300 and length 160, 10460
		// exceeds 10400, so it is copied to 0..160.
		if(tail + audioData.getLength() > buffer.length)
			tail = 0;
		System.arraycopy(audioData.getData(), audioData.getOffset(), buffer, tail, audioData.getLength());
		tail += audioData.getLength();
		audioData.setData(buffer);
		audioData.setOffset(tail - audioData.getLength());

		for(AudioData data : getAudioBuffer())
		{
			if(data == null)
				continue;

			int start = data.getOffset();
			int end = data.getOffset() + data.getLength();
			// An older frame is discarded if its start or end lies strictly inside the new copy's
			// range; with the copy at 0..160, a frame at 80..240 is flagged.
			if((start > (tail - audioData.getLength()) && start < (tail)) || (end > (tail - audioData.getLength()) && end < (tail)))
				data.setDiscarded(true);
		}

		getAudioBuffer().add(audioData);
		this.notifyAll();
	}
	
	public synchronized void cleanData()
	{
		tail = 0;
		getAudioBuffer().clear();
	}

	public synchronized AudioData getData()
	{
		AudioData audioData = getAudioBuffer().poll();
		while(audioData != null && audioData.isDiscarded())
			audioData = getAudioBuffer().poll();
		if(audioData != null && !audioData.isDiscarded())
			return audioData;
		else
			return null;
	}

	public synchronized AudioData getData(int timeout) 
	{
		//If there is no data in the queue, we wait for some time 
		if (getAudioBuffer().peek() == null)
		{
			try
			{
				// Waits only when the queue is empty; a timeout of 0 waits until notified, and
				// after an interrupt the queue is still polled.
				this.wait(timeout);
			}
			catch (InterruptedException e)
			{
				logWarn(LogMessages.INTERRUPTED_EXCEPTION, e.getMessage());
			}
		}
		AudioData audioData = getAudioBuffer().poll();
		while(audioData != null && audioData.isDiscarded())
			audioData = getAudioBuffer().poll();
		return audioData;
	}

	public synchronized AudioData peekData()
	{
		AudioData audioData = null;
		audioData = getAudioBuffer().peek();
		while(audioData != null && audioData.isDiscarded())
		{
			getAudioBuffer().poll();
			audioData = getAudioBuffer().peek();
		}
		if(audioData != null && !audioData.isDiscarded())
			return audioData;
		else
			return null;
	}
	
	private CircularQueue<AudioData> getAudioBuffer() { return audioBuffer; }
	private SipCallImpl getCall() { return call; }
}
