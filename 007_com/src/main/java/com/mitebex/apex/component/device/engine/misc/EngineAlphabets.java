/*
 * Single shared converter between strings and the upper-case hex byte strings that SMS and paging
 * protocols carry. Each method picks its character set through charsetOf, either GSM 7-bit default
 * or ISO-8859-1, then encodes or decodes with it. bytes2Hex writes two hex digits per byte.
 * textPackedTo7bitsHex also packs eight GSM septets into seven octets before writing them.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.codec.GSMCharset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between text and the hex forms the SMS/paging protocols (UCP, GSM AT commands)
 * carry: each byte of the text in the chosen character set as two upper-case hex digits.
 */
public class EngineAlphabets extends TelviRoObject {

    /** Hex digits, upper case, by value. */
    public static final char[] HEXITS = "0123456789ABCDEF".toCharArray();

    /**
     * The escape code that hex2ExtChar places before an extension code.
     */
    private static final char GSM_ESCAPE = 0x1B;

    private static final EngineAlphabets INSTANCE = new EngineAlphabets();

    private final Charset gsm = new GSMCharset();

    private EngineAlphabets() {
    }

    public static EngineAlphabets getInstance() {
        return INSTANCE;
    }

    /**
     * @return true if the text is not empty and holds only the digits 0 to 9
     */
    public boolean isDigitString(String text) {
        // Null and empty both give false. "0123" gives true, while "12a" and "-1" give false,
        // because a letter or a sign is not a digit.
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the text in the character set, two hex digits a byte.
     */
    public String text2Hex(String text, EngineAlphabetsCharSet charSet) {
        if (text == null) {
            return "";
        }
        // With ISO-8859-1, "AZ" becomes the bytes 0x41 and 0x5A, written "415A"; characters
        // outside that set become '?'.
        return bytes2Hex(text.getBytes(charsetOf(charSet)));
    }

    /**
     * Reads hex written by {@link #text2Hex(String, EngineAlphabetsCharSet)} back into text.
     */
    public String hex2Text(String hex, EngineAlphabetsCharSet charSet) {
        if (hex == null) {
            return "";
        }
        // Two digits make one byte, so an odd trailing digit is dropped and an empty string gives
        // empty text.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields 0 to 255, and the byte cast wraps the upper half, so "FF" becomes
            // -1; a non-hex digit throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, charsetOf(charSet));
    }

    /**
     * @param code a character code of the character set (a septet for GSM)
     * @return the character it stands for
     */
    public char hex2Char(char code, EngineAlphabetsCharSet charSet) {
        // The byte cast keeps only the low eight bits of the code.
        return new String(new byte[] { (byte) code }, charsetOf(charSet)).charAt(0);
    }

    /**
     * @param code the code that follows the escape 0x1B (GSM extension table)
     * @return the character it stands for; for the default character set, the code itself
     */
    public char hex2ExtChar(char code, EngineAlphabetsCharSet charSet) {
        if (charSet != EngineAlphabetsCharSet.GSM_7BIT_DEFAULT) {
            return hex2Char(code, charSet);
        }
        // The escape and the code are decoded as one pair, and the first character decoded is
        // returned.
        return new String(new byte[] { (byte) GSM_ESCAPE, (byte) code }, gsm).charAt(0);
    }

    /**
     * Packs the text's septets (GSM 03.38) into octets, as an alphanumeric address field: the
     * number of useful semi-octets, then the packed octets, all in hex.
     */
    public String textPackedTo7bitsHex(String text, EngineAlphabetsCharSet charSet) {
        byte[] septets = (text == null ? "" : text).getBytes(charsetOf(charSet));
        // Seven bits per septet, rounded up to whole octets: 8 septets fill exactly 7 octets, and
        // 2 septets need 2.
        byte[] packed = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int value = septets[i] & 0x7F;
            packed[bit / 8] |= (byte) (value << (bit % 8));
            // A septet that starts at bit offset 0 or 1 fits in its octet; from offset 2 on, its
            // top bits spill into the next octet. Septet 1 starts at bit 7, so its lowest bit tops
            // octet 0 and its other six bits go into octet 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        // The 7-bit total in 4-bit units, rounded up: 2 septets are 14 bits, giving (14+3)/4 = 4.
        // The count fits one byte only up to 145 septets; beyond that, only its low eight bits
        // remain.
        int semiOctets = (septets.length * 7 + 3) / 4;
        return bytes2Hex(new byte[] { (byte) semiOctets }) + bytes2Hex(packed);
    }

    private Charset charsetOf(EngineAlphabetsCharSet charSet) {
        // Every value other than GSM_7BIT_DEFAULT, null included, selects ISO-8859-1.
        return charSet == EngineAlphabetsCharSet.GSM_7BIT_DEFAULT ? gsm : StandardCharsets.ISO_8859_1;
    }

    private static String bytes2Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask removes sign extension: byte -1 shifted right stays -1, and & 0x0F turns it
            // into 15, so -1 is written "FF".
            hex.append(HEXITS[(b >> 4) & 0x0F]);
            hex.append(HEXITS[b & 0x0F]);
        }
        return hex.toString();
    }
}
