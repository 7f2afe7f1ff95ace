package com.mitebex.foundation.utility.audio;

import java.io.IOException;

/**
 * Implementation of an encoder utility to convert between linear 8bits/sample and A-law channels (G711)
 * 
 */
public class Liner8bits2AlawEncoder {

    private static final byte QUANT_MASK = (byte) (0xf); // Quantization field
    private static final short[] seg_end = { 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF };
    private static final byte SEG_SHIFT = (byte) (4);

    /**
     * Converts between linear PCM and A-law independently of hardware.
     * 
     * @param in the data from linear PCM file.
     * @param iOffSet determines the off set value of the data on the input stream.
     * @param iLength determines the length of the data to convert.
     * @param out the converted data to A-law file.
     * @param oOffSet determines the off set value of the data on the output stream.
     * @param signed if true indicates the in data from PCM as signed bits.
     * @throws IOException if an error occurs during the convert.
     */
    public static void convert(byte[] in, int iOffSet, int iLength, byte[] out, int oOffSet, boolean signed) throws IOException {
        byte[] LlinearData = in;
        byte[] LalawData = out;
        pcm2Alaw(LlinearData, iOffSet, LalawData, oOffSet, iLength, signed);
    }

    /*
     ** linear2alaw() - Convert a 16-bit linear PCM value to 8-bit A-law
     ** linear2alaw() : Accepts a 16-bit integer and encodes it as A-law data.
     ** Linear Input Code Compressed Code
     ** ------------------------------------- ---------------
     ** 0000000wxyz...... 0wxyz...
     ** 0000001wxyz...... 1wxyz...
     ** 000001wxyz...... 10wxyz...
     ** 00001wxyz...... 110wxyz...
     ** 0001wxyzabcd... 1110wxyz...
     ** 001wxyzabcd.... 11110wxyz...
     ** 01wxyzabcd..... 111110wxyz...
     ** 1wxyzabcdef..... 111111wxyz...
     */

    private static void pcm2Alaw(byte[] in, int iOffSet, byte[] out, int oOffSet, int iLength, boolean signed) {
        int outi = oOffSet;
        int ini = iOffSet;

        if (signed) {

            while (iLength > 0) {
                out[outi++] = linear2alaw((short) (in[ini++] << 8));
                iLength--;
            }
        } else {
            while (iLength > 0) {
                int pcmValue = (in[ini++] + (byte) 128);
                out[outi++] = linear2alaw((short) (pcmValue << 8));
                iLength--;
            }
        }
    }

    private static byte linear2alaw(short pcmval) /*
                                                 * 2's complement (16-bit range)
                                                 */
    {
        byte val;
        byte mask;
        byte seg;

        if (pcmval >= 0) {
            /* sign (7th) bit = 1 */
            mask = (byte) 0xD5;
        } else {
            /* sign bit = 0 */
            mask = (byte) 0x55;
            pcmval = (short) (-pcmval - 8);
        }

        /* Convert the scaled magnitude to segment number. */
        seg = 8;
        for (byte i = 0; i < 8; i++) {
            if (pcmval <= seg_end[i]) {
                seg = i;
                break;
            }
        }

        /* Combine the sign, segment, and quantization bits. */

        if (seg >= 8) { /* out of range, return maximum value. */
            return (byte) (((byte) (0x7F ^ mask)) & 255);
        } else {
            val = (byte) (seg << SEG_SHIFT);
            if (seg < 2) {
                val |= (byte) ((pcmval >> 4) & QUANT_MASK);
            } else {
                val |= (byte) ((pcmval >> (seg + 3)) & QUANT_MASK);
            }
            return (byte) ((val ^ mask) & 255);
        }
    }

}
