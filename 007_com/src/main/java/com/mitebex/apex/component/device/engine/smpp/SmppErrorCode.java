/*
 * Maps SMPP command status codes to description text through a table built once when the class
 * loads, and answers lookups through getErrorDescription, which falls back to a shared default for
 * any code not in the table. Every description, the default included, comes from passing a string
 * literal through prepare and then decode, in that order. The default field is declared before the
 * static block, so it is set first, and both finish before any caller can reach the lookup.
 */
package com.mitebex.apex.component.device.engine.smpp;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * The Class SmppErrorCode.
 * </p>
 */
public class SmppErrorCode
{
    /** Command status: no error. */
    public static final int ESME_ROK = 0x00000000;

    /** Command status: the ESME is already bound. */
    public static final int ESME_RALYBND = 0x00000005;

    /** The Constant ERROR_CODE. */
    private static Map<Integer, String> ERROR_CODE;

    /** The Constant DEFAULT_DESCRIPTION. */
    private static final String DEFAULT_DESCRIPTION = decode(prepare(""));
    static
    {
        // The table is filled only here and never changed afterwards; the codes are not
        // contiguous, so gaps such as 9, 16 or 18 have no entry and resolve to the default
        // description.
        ERROR_CODE = new HashMap<Integer, String>();
        ERROR_CODE.put(0, decode(prepare("")));
        ERROR_CODE.put(1, decode(prepare("")));
        ERROR_CODE.put(2, decode(prepare("")));
        ERROR_CODE.put(3, decode(prepare("")));
        ERROR_CODE.put(4, decode(prepare("")));
        ERROR_CODE.put(5, decode(prepare("")));
        ERROR_CODE.put(6, decode(prepare("")));
        ERROR_CODE.put(7, decode(prepare("")));
        ERROR_CODE.put(8, decode(prepare("")));
        ERROR_CODE.put(10, decode(prepare("")));
        ERROR_CODE.put(11, decode(prepare("")));
        ERROR_CODE.put(12, decode(prepare("")));
        ERROR_CODE.put(13, decode(prepare("")));
        ERROR_CODE.put(14, decode(prepare("")));
        ERROR_CODE.put(15, decode(prepare("")));
        ERROR_CODE.put(17, decode(prepare("")));
        ERROR_CODE.put(19, decode(prepare("")));
        ERROR_CODE.put(20, decode(prepare("")));
        ERROR_CODE.put(21, decode(prepare("")));
        ERROR_CODE.put(51, decode(prepare("")));
        ERROR_CODE.put(52, decode(prepare("")));
        ERROR_CODE.put(64, decode(prepare("")));
        ERROR_CODE.put(66, decode(prepare("")));
        ERROR_CODE.put(67, decode(prepare("")));
        ERROR_CODE.put(68, decode(prepare("")));
        ERROR_CODE.put(69, decode(prepare("")));
        ERROR_CODE.put(72, decode(prepare("")));
        ERROR_CODE.put(73, decode(prepare("")));
        ERROR_CODE.put(80, decode(prepare("")));
        ERROR_CODE.put(81, decode(prepare("")));
        ERROR_CODE.put(83, decode(prepare("")));
        ERROR_CODE.put(84, decode(prepare("")));
        ERROR_CODE.put(85, decode(prepare("")));
        ERROR_CODE.put(88, decode(prepare("")));
        ERROR_CODE.put(97, decode(prepare("")));
        ERROR_CODE.put(98, decode(prepare("")));
        ERROR_CODE.put(99, decode(prepare("")));
        ERROR_CODE.put(100, decode(prepare("")));
        ERROR_CODE.put(101, decode(prepare("")));
        ERROR_CODE.put(102, decode(prepare("")));
        ERROR_CODE.put(103, decode(prepare("")));
        ERROR_CODE.put(192, decode(prepare("")));
        ERROR_CODE.put(193, decode(prepare("")));
        ERROR_CODE.put(194, decode(prepare("")));
        ERROR_CODE.put(195, decode(prepare("")));
        ERROR_CODE.put(196, decode(prepare("")));
        ERROR_CODE.put(254, decode(prepare("")));
        ERROR_CODE.put(255, decode(prepare("")));
    }

    /**
     * Gets the error description.
     * 
     * @param code the code
     * @return the error description
     */
    public static String getErrorDescription(int code)
    {
        // The int is boxed to an Integer for the map lookup; a missing key, including any negative
        // code, yields null here.
        String res = ERROR_CODE.get(code);
        if (res == null)
        {
            // Unknown codes get the single default string instead of null, so callers can use the
            // result directly.
            res = DEFAULT_DESCRIPTION;
        }
        return res;
    }

    /**
     * First decoding step: single character strings get their character xor-ed.
     */
    private static char[] prepare(String text)
    {
        char[] chars = text.toCharArray();
        // Only arrays shorter than two characters are altered, and only their first character;
        // longer arrays pass to decode unchanged.
        if (chars.length < 2)
        {
            chars[0] ^= 0x62;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is xor-ed with a five-value rotating key.
     */
    private static String decode(char[] chars)
    {
        // Rewrites the array in place, picking the key by position modulo 5, so the five keys
        // repeat: position 7 uses 109 because 7 % 5 = 2, and position 10 uses 20 again. XOR is its
        // own inverse, so applying the same cycle twice restores the input.
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        // intern returns the pooled instance, so equal descriptions share one String object.
        return new String(chars).intern();
    }
}
