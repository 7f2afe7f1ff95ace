/*
 * Holds a slice of an audio byte array, given by offset and length, together with its AudioFormat,
 * an int timestamp and a discarded flag, and computes how many milliseconds the slice plays for.
 * The whole-array constructors set length to the array length and leave offset at 0; the other
 * constructors store offset and length as given, without checking them against the array. The
 * format may be left null and set later, but getDuration reads it, so it must be set before that
 * call. The two encoding names are built once, when the class loads, by the decode routine at the
 * bottom.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.TelviRoObject;

import javax.media.format.AudioFormat;

public class AudioData extends TelviRoObject {
    
    /**
     * Encodings that getDuration treats as frame-based; they are compared ignoring case.
     */
    private static final String[] encodingNames = { decode(""), decode("") };
    
    private AudioFormat dataFormat;
    
    private byte[] data;
    
    private int offset = 0;
    
    private int length = 0;
    
    private int timestamp;
    
    /**
     * Package-private, so other classes in this package can read and write it without the
     * accessors.
     */
    boolean discarded;

    
    /**
     * The array reference is stored, not copied, so later changes to the caller's array show
     * through.
     */
    public AudioData(final byte[] data, final AudioFormat dataFormat) {
        this.data = data;
        this.length = data.length;
        this.dataFormat = dataFormat;
    }
    
    
    public AudioData(final byte[] data, final int offset,
        final int length, final AudioFormat dataFormat) {
        
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.dataFormat = dataFormat;
    }
    
    
    public AudioData(final byte[] data) {
        this.data = data;
        this.length = data.length;
    }
    
    
    public AudioData(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
    
    /**
     * Data stays null and length stays 0 until the setters are called.
     */
    public AudioData(final AudioFormat dataFormat) {
        this.dataFormat = dataFormat;
    }
    
    
    public byte[] getData() {
        return data;
    }
    
    
    /**
     * Length and offset are not updated here, so after replacing the array the caller must also
     * set them.
     */
    public void setData(final byte[] data) {
        this.data = data;
    }
    
    
    public AudioFormat getDataFormat() {
        return dataFormat;
    }
    
    
    public void setDataFormat(final AudioFormat dataFormat) {
        this.dataFormat = dataFormat;
    }
    
    
    public void setLength(final int length) {
        this.length = length;
    }
    
    
    public int getLength() {
        return length;
    }
    
    
    public void setOffset(final int offset) {
        this.offset = offset;
    }
    
    
    public int getOffset() {
        return offset;
    }
    
    /**
     * Returns the time, in milliseconds, the audio data will play for.
     * 
     * @return the time, in milliseconds, the audio data will play for.
     */
    public int getDuration() {
        
        // Throws NullPointerException if no format was given.
        final String encoding = dataFormat.getEncoding();
        final AudioFormat audioFormat = getDataFormat();
        final double sampleRate = audioFormat.getSampleRate();
        // Whole bytes per sample, using integer division: 16 bits gives 2, 8 bits gives 1, and
        // fewer than 8 bits gives 0.
        int sampleSize = (audioFormat.getSampleSizeInBits() / 8);
        final int dataLength = getLength();
        
        int milliDuration = 0;
        
        if (encoding.equalsIgnoreCase(encodingNames[1]) ||
            encoding.equalsIgnoreCase(encodingNames[0])) {
            // frame-based encodings: each frame of sampleSize bytes carries
            // 160 samples
            if (sampleSize == 0) {
                // Uses 33 bytes per frame when the format reports no sample size.
                sampleSize = 33;
            }
            // Example: at 8000 Hz with 33-byte frames, 330 bytes gives 330*160/(8*33) = 200 ms;
            // intValue truncates any fraction.
            milliDuration = (Double.valueOf(dataLength * 160 /
                ((sampleRate / 1000.0) * sampleSize))).intValue();
        } else {
            // Bytes divided by bytes per millisecond, for example 320 bytes of 16-bit audio at
            // 8000 Hz gives 320/(8*2) = 20 ms.
            milliDuration = (Double.valueOf(dataLength /
                ((sampleRate / 1000.0) * sampleSize))).intValue();
        }
        
        return milliDuration;
    }
    
    
    public boolean isDiscarded() {
        return discarded;
    }
    
    
    public void setDiscarded(final boolean discarded) {
        this.discarded = discarded;
    }
    
    
    public int getTimestamp() {
        return timestamp;
    }
    
    
    public void setTimestamp(final int timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Decodes a string constant stored in encoded form.
     */
    private static String decode(final String s) {
        // Each char is XORed with one of five masks chosen by its index mod 5, so running the
        // routine twice gives back the input.
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 74;
                break;
            case 1:
                mask = 71;
                break;
            case 2:
                mask = 53;
                break;
            case 3:
                mask = 25;
                break;
            default:
                mask = 19;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
}
