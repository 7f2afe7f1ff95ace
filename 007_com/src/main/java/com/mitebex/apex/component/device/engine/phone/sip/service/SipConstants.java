/*
 * Collects the audio formats and silence frames that the SIP codecs, the SDP mapping and the media
 * code share, all built once when the class loads. The byte arrays are shared public arrays, so
 * writing into one changes it for every user.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service;

import java.util.Arrays;

import javax.media.Format;
import javax.media.format.AudioFormat;

/**
 * Audio formats and silence packets of the SIP engine. The *_DEFAULT_FORMAT formats are the RTP
 * formats a call session negotiates (their encodings are the session encodings); the LINER_*
 * formats are linear PCM at 8 kHz; the S_* formats are the javax.sound forms of the RTP encodings
 * (for audio files). Each silence packet lasts 20 ms.
 */
public final class SipConstants {

    /** RTP encoding name of G.711 A-law (payload type 8); JMF names only mu-law and GSM for RTP. */
    private static final String ALAW_RTP = "ALAW/rtp";

    /**
     * 8 bits per frame means one mu-law byte per sample, or 8000 bytes a second.
     */
    public static final AudioFormat MULAW_DEFAULT_FORMAT = new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1,
            Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, 8, Format.NOT_SPECIFIED, Format.byteArray);

    /**
     * ALAW_RTP is an encoding name of this code's own, and SdpJmfMediaConverter maps payload type
     * 8 to it.
     */
    public static final AudioFormat ALAW_DEFAULT_FORMAT = new AudioFormat(ALAW_RTP, 8000, 8, 1,
            Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, 8, Format.NOT_SPECIFIED, Format.byteArray);

    /**
     * Bits per sample stay unspecified for GSM; the 264 bit frame is the 33 byte frame of 160
     * samples.
     */
    public static final AudioFormat GSM_DEFAULT_FORMAT = new AudioFormat(AudioFormat.GSM_RTP, 8000,
            Format.NOT_SPECIFIED, 1, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, 264, Format.NOT_SPECIFIED,
            Format.byteArray);

    /** 8 bit unsigned linear PCM, as 8 bit wave files hold it. */
    public static final AudioFormat LINER_8_FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1,
            Format.NOT_SPECIFIED, AudioFormat.UNSIGNED, 8, Format.NOT_SPECIFIED, Format.byteArray);

    /** 16 bit signed little-endian linear PCM. */
    public static final AudioFormat LINER_16_FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
            AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, 16, Format.NOT_SPECIFIED, Format.byteArray);

    /** The linear session encoding: 8 bit unsigned PCM. */
    public static final AudioFormat LINER_UN_FORMAT = LINER_8_FORMAT;

    /**
     * Frames of one byte at 8000 frames a second give one byte per sample; false means
     * little-endian, which makes no difference for single bytes.
     */
    public static final javax.sound.sampled.AudioFormat S_ULAW_FORMAT = new javax.sound.sampled.AudioFormat(
            javax.sound.sampled.AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);

    /**
     * Same layout as S_ULAW_FORMAT, with A-law encoding.
     */
    public static final javax.sound.sampled.AudioFormat S_ALAW_FORMAT = new javax.sound.sampled.AudioFormat(
            javax.sound.sampled.AudioFormat.Encoding.ALAW, 8000f, 8, 1, 1, 8000f, false);

    /** GSM 06.10: 33 byte frames of 160 samples, 50 frames a second. */
    public static final javax.sound.sampled.AudioFormat S_GSM_FORMAT = new javax.sound.sampled.AudioFormat(
            new javax.sound.sampled.AudioFormat.Encoding("GSM0610"), 8000f,
            javax.sound.sampled.AudioSystem.NOT_SPECIFIED, 1, 33, 50f, false);

    /** 160 mu-law samples of silence. */
    public static final byte[] MU_SILENCE = filled(160, (byte) 0xFF);

    /** 160 A-law samples of silence. */
    public static final byte[] A_SILENCE = filled(160, (byte) 0xD5);

    /** One GSM 06.10 frame of silence. */
    public static final byte[] GSM_SILENCE = { (byte) 0xD8, 0x20, (byte) 0xA2, (byte) 0xE1, 0x5A, 0x50, 0x00,
            0x49, 0x24, (byte) 0x92, 0x49, 0x24, 0x50, 0x00, 0x49, 0x24, (byte) 0x92, 0x49, 0x24, 0x50, 0x00,
            0x49, 0x24, (byte) 0x92, 0x49, 0x24, 0x50, 0x00, 0x49, 0x24, (byte) 0x92, 0x49, 0x24 };

    /**
     * The private constructor means the class only holds constants and has no instances.
     */
    private SipConstants() {
    }

    /**
     * Builds the silence arrays: filled(160, 0xD5) gives 160 A-law samples of 0xD5, the byte that
     * Mulaw2AlawEncoder's linear2alaw produces for 0.
     */
    private static byte[] filled(int length, byte value) {
        byte[] data = new byte[length];
        Arrays.fill(data, value);
        return data;
    }
}
