/*
 * Records a call's inbound audio into a file until more than recordTime seconds have passed, a
 * DTMF digit is pending, or close() is called from another thread. statRecording polls the
 * session's inbound data handler for chunks and can skip leading silence using a
 * SipMachineDetector. Each kept chunk is written as is for a mu-law session, or otherwise passed
 * through recordWithCodec. The stop flag is the only state shared across threads. The codec output
 * array is reused between chunks and grows to fit the longest chunk seen.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

/**
 * The class has responsibility to save record from the phone call.
 */
public class SipRecordingHandler extends TelviRoObject {

    /**
     * Wait passed to getData on each poll of the inbound audio.
     */
    private static final int SLEEP_TIMEOUT = 500;
    /**
     * Initial size in bytes of recordBuffer; recordWithCodec replaces the array when a chunk is
     * longer than this.
     */
    private static final int RECOED_BUFFER_LENGTH = 3200;

    // target encoding passed to the codec factory, kept in masked form
    private static final String TARGET_ENCODING = decode("");

    private SipCallImpl call;
    /**
     * Atomic so that a close() on another thread is seen by the recording loop, which checks it
     * once at the top of each pass.
     */
    private AtomicBoolean stopRecording;
    private SipMachineDetector voiceSniffer;

    //output buffer for codec conversion
    private byte[] recordBuffer = new byte[RECOED_BUFFER_LENGTH];

    /**
     * One detector is built per handler from the call and its provider, and is reused for every
     * silence check.
     */
    public SipRecordingHandler(SipCallImpl call) {
        this.call = call;
        this.voiceSniffer = new SipMachineDetector(call, call.getProvider());
        this.stopRecording = new AtomicBoolean(false);
    }

    /**
     * Blocks the caller until recording ends. The file is opened, creating or truncating it,
     * before any audio is read, and it is closed in the finally block on every exit. For example,
     * with recordTime 10 the loop stops on the first pass that finds more than 10000 ms elapsed,
     * whether or not that pass got audio.
     */
    public void statRecording(String recordFile, int recordTime, boolean ignoreSilence) throws FileNotFoundException,
            IOException, TelviroMediaException, ResourceUnavailableException {
        final SipCallSession callSession = this.getCall().getValidSession();
        final FileOutputStream fileOutput = new FileOutputStream(recordFile);

        // remove all unused old data before record
        callSession.getInboundDataHandler().cleanData();

        // Timing starts after old data is cleared, so the limit counts only from here.
        long startTime = System.currentTimeMillis();

        // isExistData becomes true after the first written chunk, and from then on silence is no
        // longer checked, so only leading silence can be skipped.
        boolean isContinue = true, isExistData = false;
        try {
            while (isContinue) {
                if (this.isStopRecording()) {
                    isContinue = false;
                } else {
                    // A null result, or a discarded chunk, writes nothing but still reaches the
                    // time and DTMF checks below.
                    final AudioData localData = callSession.getInboundDataHandler().getData(SLEEP_TIMEOUT);

                    if (localData != null && !localData.isDiscarded()) {
                        // Short-circuit order means the detector is asked only while nothing has
                        // been written yet and ignoreSilence is true.
                        if (isExistData
                                || !ignoreSilence
                                || !this.getVoiceSniffer().isSilence(localData, this.getCall().getCallId())) {
                            if (!callSession.isMulaw()) {
                                this.recordWithCodec(localData, fileOutput, callSession);
                            } else {
                                fileOutput.write(localData.getData(), localData.getOffset(), localData.getLength());
                            }

                            if (!isExistData) {
                                isExistData = true;
                            }
                        }
                    }

                    // A pending DTMF digit ends the recording, but it is only checked here and not
                    // read.
                    if ((System.currentTimeMillis() - startTime > recordTime * 1000)
                            || callSession.getDtmfHandler().isExistDtmfData()) {
                        isContinue = false;
                    }
                }
            }
        } finally {
            fileOutput.close();
        }
    }

    /**
     * Looks up a codec from the session encoding to TARGET_ENCODING for every chunk, and writes
     * the raw bytes when none is found. Otherwise it opens the codec, converts this one chunk,
     * writes the output and closes the codec again.
     */
    private void recordWithCodec(final AudioData localData, FileOutputStream fileOutput,
            final SipCallSession callSession) throws IOException {
        SipCodec codec;
        if ((codec = SipCodecFactory.getCodec(callSession.getEncoding(), TARGET_ENCODING)) == null) {
            fileOutput.write(localData.getData(), localData.getOffset(), localData.getLength());
        } else {
            //create buffers
            final Buffer inBuffer = new Buffer();
            inBuffer.setData(localData.getData());
            inBuffer.setOffset(localData.getOffset());
            inBuffer.setLength(localData.getLength());

            final Buffer outBuffer = new Buffer();
            // Keeps the output array at least as long as the input: a 4000-byte chunk replaces the
            // 3200-byte array, and later chunks reuse the larger one.
            if (localData.getLength() > this.recordBuffer.length) {
                this.recordBuffer = new byte[localData.getLength()];
            }

            outBuffer.setData(this.recordBuffer);
            outBuffer.setOffset(0);
            // Output starts at offset 0 with length 0; the write below uses whatever offset and
            // length the buffer holds after convert.
            outBuffer.setLength(0);

            try {
                // If opening fails, the warning is logged and conversion is still attempted.
                codec.open();
            } catch (ResourceUnavailableException e) {
                logWarn(LogMessages.CODEC_RES_UNAVAI, e.getMessage());
            }
            codec.convert(inBuffer, outBuffer);
            fileOutput.write((byte[]) outBuffer.getData(), outBuffer.getOffset(), outBuffer.getLength());
            codec.close();
        }
    }

    /**
     * Only raises the flag; the file is closed by statRecording's finally block once its loop next
     * sees the flag.
     */
    public void close() {
        this.setStopRecording(true);
    }

    private boolean isStopRecording() {
        return this.stopRecording.get();
    }

    private void setStopRecording(boolean stopRecording) {
        this.stopRecording.set(stopRecording);
    }

    private SipCallImpl getCall() {
        return this.call;
    }

    private SipMachineDetector getVoiceSniffer() {
        return this.voiceSniffer;
    }

    // unmasks a string constant stored in masked form
    private static String decode(String masked) {
        final char[] chars = masked.toCharArray();
        // A one-character input gets an extra XOR here before the per-position key below is
        // applied.
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        // Each character is XORed with a key chosen by its position modulo 5.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] ^= key;
        }
        // The result is interned, so equal constants share one instance.
        return new String(chars).intern();
    }
}
