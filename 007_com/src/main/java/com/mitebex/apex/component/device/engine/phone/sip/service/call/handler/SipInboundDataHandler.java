/*
 * Buffers inbound RTP audio for one call so a reader can take packets in arrival order.
 * onReceiveData copies each packet for this call into a shared 10400-byte array at a moving write
 * position. That position wraps to the start when the packet would not fit. The AudioData is then
 * repointed at the copy and queued, and earlier queued packets whose bytes the copy overlaps are
 * flagged discarded. Both getData variants return the oldest packet that is not discarded, and one
 * of them can wait for data, woken by onReceiveData. Every public method is synchronized on the
 * handler.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;
import com.mitebex.foundation.utility.CircularQueue;

import java.util.Iterator;

public class SipInboundDataHandler extends TelviRoObject implements InboundDataListener {
    private static final int MAX_BUFFERED_PACK = 64;
    private CircularQueue<AudioData> audioBuffer;
    private SipCallImpl call;
    /**
     * Shared backing storage for queued packets; tail is the index just past the most recently
     * copied packet.
     */
    private byte[] buffer = new byte[10400];
    private int tail = 0;

    /**
     * Creates new instance of SipInboundDataHandler
     *
     * @param call
     */
    public SipInboundDataHandler(SipCallImpl call) {
        this.call = call;
        this.audioBuffer = new CircularQueue<AudioData>(MAX_BUFFERED_PACK);
    }


    /**
     * Implementation of interfaced listener. Puts received AudioData into buffer
     *
     * @param call
     * @param audioData
     */
    public synchronized void onReceiveData(SipCall call, AudioData audioData) {
        // Packets for any other call, compared by call id ignoring case, are ignored.
        final boolean theSame = call.getCallId().equalsIgnoreCase(getCall().getCallId());
        if (!theSame) {
            return;
        }

        // Worked case: tail 10000 and a 480-byte packet give 10480 > 10400, so tail resets to 0.
        // The bytes land at 0..479, tail becomes 480 and the offset is set to 0.
        int tmpHead = audioData.getLength();
        if (tail + tmpHead > buffer.length) {
            tail = 0;
        }
        System.arraycopy(audioData.getData(), audioData.getOffset(), buffer, tail, audioData.getLength());
        tail += tmpHead;
        audioData.setData(buffer);
        audioData.setOffset(tail - audioData.getLength());

        // Queued packets whose bytes were overwritten by the new data are marked as discarded
        Iterator iterator = getAudioBuffer().iterator();
        while (iterator.hasNext()) {
            AudioData av = (AudioData) iterator.next();
            if (av != null) {
                int avOffset = av.getOffset();
                int avEndOffset = av.getOffset() + av.getLength();
                // The new copy spans from tail minus its length up to tail. A queued packet is
                // flagged when its start or its end falls strictly inside that span, so with the
                // example above one starting at 160 is discarded.
                if (avOffset > tail - audioData.getLength() && avOffset < tail
                        || avEndOffset > tail - audioData.getLength() && avEndOffset < tail) {
                    av.setDiscarded(true);
                }
            }
        }
        getAudioBuffer().add(audioData);
        // Wakes a reader blocked in getData(int).
        this.notifyAll();
    }

    public synchronized void cleanData() {
        tail = 0;
        getAudioBuffer().clear();
    }


    /**
     * Returns and removes next audioData from queue
     *
     * @return AudioData
     */
    public synchronized AudioData getData() {
        // Discarded packets are removed from the queue while searching; null means nothing usable
        // was queued.
        AudioData data = getAudioBuffer().poll();
        while (true) {
            if (data == null || !data.isDiscarded()) {
                break;
            }
            data = getAudioBuffer().poll();
        }
        if (data != null) {
            if (data.isDiscarded()) {
                data = null;
            }
        }
        return data;
    }

    /**
     * Returns and removes next audioData from queue.
     * In case if the queue is empty, waits for a specified time
     *
     * @param timeOut
     * @return AudioData
     */
    public synchronized AudioData getData(int timeOut) {
        // Waits once, only if the queue is empty, for up to timeOut milliseconds. It may still
        // return null, and an interrupt is only logged.
        if (getAudioBuffer().peek() == null) {
            try {
                wait(timeOut);
            } catch (InterruptedException e) {
                logWarn(LogMessages.INTERRUPTED_EXCEPTION, new Object[]{e.getMessage()});
            }
        }
        AudioData data = getAudioBuffer().poll();
        while (true) {
            if (data == null || !data.isDiscarded()) {
                break;
            }
            data = getAudioBuffer().poll();
        }
        return data;
    }

    /**
     * Unlike getData, this returns the head even if it is discarded, and removes nothing.
     */
    public synchronized AudioData peekData() {
        return getAudioBuffer().peek();
    }

    private CircularQueue<AudioData> getAudioBuffer() {
        return this.audioBuffer;
    }

    private SipCallImpl getCall() {
        return this.call;
    }
}
