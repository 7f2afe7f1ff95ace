/*
 * Expands each mu-law byte to a 16 bit sample and keeps only that sample's high byte.
 */
package com.mitebex.foundation.utility.audio;

/**
 * Converts mu-law (G.711) samples, as in vox files, to signed 8 bit linear PCM samples, one byte per
 * sample. The counterpart of {@link Liner8bits2AlawEncoder} followed by {@link Alaw2MulawEncoder}.
 */
public class Mulaw2LinearEncoder {

    private static final int BIAS = 0x84;

    /**
     * Converts iLength mu-law bytes of in, from iOffSet on, into out from oOffSet on.
     */
    public static void convert(byte[] in, int iOffSet, int iLength, byte[] out, int oOffSet) {
        for (int i = 0; i < iLength; i++) {
            out[oOffSet + i] = (byte) (ulaw2linear(in[iOffSet + i]) >> 8);
        }
    }

    /**
     * Decodes one mu-law byte to a 16 bit linear sample.
     */
    private static int ulaw2linear(byte ulawByte) {
        int ulaw = ~ulawByte & 0xFF;
        // Example: byte 0x00 inverts to 0xFF, (120 + 132) << 7 gives 32256, the set sign bit gives
        // 132 - 32256 = -32124, and the shift by 8 in convert keeps -126.
        int magnitude = (((ulaw & 0x0F) << 3) + BIAS) << ((ulaw & 0x70) >> 4);
        return ((ulaw & 0x80) != 0) ? (BIAS - magnitude) : (magnitude - BIAS);
    }
}
