/*
 * Charset that maps Java chars to GSM codes and back. The encoder looks each char up in the basic
 * table and otherwise in the extension table, where it emits the escape byte followed by the code;
 * the decoder reverses this byte by byte. Both coders peek with absolute gets and move the input
 * position only after a whole char or byte pair is written, so a result of OVERFLOW or UNDERFLOW
 * can be retried. isGsmEncodable applies the same lookups to a whole string without encoding it.
 */
package com.mitebex.foundation.codec;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * The GSM 03.38 default alphabet of SMS, one septet per byte (not packed). Characters of the
 * extension table are written as the escape byte 0x1B followed by their code.
 */
public class GSMCharset extends Charset {

    /**
     * Prefix of every extension code; basicCode refuses this char, so the escape slot of BASIC is
     * never written as a character.
     */
    private static final int ESCAPE = 0x1B;

    /** The basic table: the character of each code 0x00 to 0x7F (0x1B, the escape, maps to itself). */
    private static final String BASIC =
            "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
          + "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u001B\u00C6\u00E6\u00DF\u00C9"
          + " !\"#\u00A4%&'()*+,-./"
          + "0123456789:;<=>?"
          + "\u00A1ABCDEFGHIJKLMNO"
          + "PQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
          + "\u00BFabcdefghijklmno"
          + "pqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";

    /** The extension table: codes and the characters they stand for after the escape. */
    private static final int[] EXTENSION_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };
    private static final String EXTENSION_CHARS = "\f^{}\\[~]|\u20AC";

    public GSMCharset() {
        super("GSM", new String[] { "GSM0338", "GSM-7" });
    }

    /**
     * @return true if every character of the text is in the GSM default alphabet or its extension
     *         table, so that the text can be sent as 7 bit SMS
     */
    public static boolean isGsmEncodable(String text) {
        // Null counts as encodable, and so does the empty string, because the loop never runs.
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A char passes if either table holds it; '{' is missing from BASIC but present in
            // EXTENSION_CHARS, so it passes and later costs two bytes.
            if (basicCode(c) < 0 && extensionCode(c) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int basicCode(char c) {
        // The index of the char in BASIC is its code, and -1 means the char is absent.
        return (c == ESCAPE) ? -1 : BASIC.indexOf(c);
    }

    private static int extensionCode(char c) {
        int index = EXTENSION_CHARS.indexOf(c);
        // The two extension arrays run in parallel, so the char at index i has the code at index i
        // (the last char has 0x65), and both must keep the same length.
        return (index < 0) ? -1 : EXTENSION_CODES[index];
    }

    @Override
    public boolean contains(Charset charset) {
        return charset instanceof GSMCharset;
    }

    @Override
    public CharsetDecoder newDecoder() {
        // Each byte yields at most one char, and an escape pair yields only one char for two
        // bytes.
        return new CharsetDecoder(this, 1.0f, 1.0f) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    // Peeks without moving the position; the mask drops the top bit, so a byte
                    // such as 0x9B is read as 0x1B, the escape.
                    int code = in.get(in.position()) & 0x7F;
                    int length = 1;
                    char c;
                    if (code == ESCAPE) {
                        // A trailing escape whose code byte has not arrived stays unread, so a
                        // later call with more input can finish it; at end of input the
                        // CharsetDecoder framework reports it as malformed.
                        if (in.remaining() < 2) {
                            return CoderResult.UNDERFLOW;
                        }
                        int extended = in.get(in.position() + 1) & 0x7F;
                        length = 2;
                        c = ' ';
                        boolean found = false;
                        // Searches for the extended code, and the space set above is only an
                        // initial value for c.
                        for (int i = 0; i < EXTENSION_CODES.length; i++) {
                            if (EXTENSION_CODES[i] == extended) {
                                c = EXTENSION_CHARS.charAt(i);
                                found = true;
                            }
                        }
                        if (!found) {
                            // An unknown code after an escape is reported for both bytes, so the
                            // error action skips or replaces the whole pair.
                            return CoderResult.unmappableForLength(2);
                        }
                    }
                    else {
                        c = BASIC.charAt(code);
                    }
                    // Checked before the input advances, so no byte is lost when the output buffer
                    // is full.
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    out.put(c);
                    in.position(in.position() + length);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        // Allows up to two bytes per char because of escape pairs, and '?' is the replacement
        // written under the REPLACE action.
        return new CharsetEncoder(this, 1.0f, 2.0f, new byte[] { '?' }) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char c = in.get(in.position());
                    int code = basicCode(c);
                    if (code >= 0) {
                        if (!out.hasRemaining()) {
                            return CoderResult.OVERFLOW;
                        }
                        out.put((byte) code);
                    }
                    else {
                        code = extensionCode(c);
                        if (code < 0) {
                            // A char found in neither table, including a lone U+001B, is reported
                            // as unmappable for one char.
                            return CoderResult.unmappableForLength(1);
                        }
                        // Both bytes must fit or neither is written, so an escape pair is never
                        // split across buffers.
                        if (out.remaining() < 2) {
                            return CoderResult.OVERFLOW;
                        }
                        out.put((byte) ESCAPE);
                        out.put((byte) code);
                    }
                    in.position(in.position() + 1);
                }
                return CoderResult.UNDERFLOW;
            }

            @Override
            public boolean canEncode(char c) {
                // Runs the same per-char test as isGsmEncodable without going through the encode
                // loop.
                return basicCode(c) >= 0 || extensionCode(c) >= 0;
            }
        };
    }
}
