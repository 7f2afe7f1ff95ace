/*
 * Holds one tag-and-value pair that an SMPP provider keeps in its smscParameters list. The tag is
 * stored as a Java short and can be read or written either as a short or as an int, and the value
 * is a string of at most 50 characters.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.model.TelviRoModelObject;

public class SmppSMSCParameter extends TelviRoModelObject {
    private short tag;
    private String value;

    public short getTag() {
        return tag;
    }

    /**
     * Widening keeps the sign, so a stored tag of -1 comes back as -1, not 65535.
     */
    public int getTagAsInteger() {
        return new Integer(tag);
    }

    public void setTag(short tag) {
        // The checked range is the full short range, so every short value passes.
        checkRange(STRINGS[1], new Integer(tag), (int) Short.MIN_VALUE, (int) Short.MAX_VALUE);
        this.tag = tag;
    }

    public void setTagAsInteger(int tag) {
        // Narrows without any check, keeping the low 16 bits. For example, 65535 becomes -1 and
        // 70000 becomes 4464.
        this.tag = (short) tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Passes null as the lower bound, with 50 as the upper limit on length.
        checkLength(STRINGS[0], value, null, 50);
        this.value = value;
    }


    private static final String[] STRINGS;

    static {
        String[] encoded = { "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking applied to the attribute name strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int ext;
            // XORs each character with a key chosen by its position modulo 5, the same scheme the
            // SIP provider uses but with different keys.
            switch (j % 5) {
                case 0: ext = 97; break;
                case 1: ext = 33; break;
                case 2: ext = 21; break;
                case 3: ext = 27; break;
                default: ext = 16; break;
            }
            chars[j] = (char) (chars[j] ^ ext);
        }
        return new String(chars).intern();
    }
}
