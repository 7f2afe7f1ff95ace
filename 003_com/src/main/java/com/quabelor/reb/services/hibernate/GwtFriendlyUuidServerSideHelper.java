/*
 * Converts between a dashed, lowercase hex UUID string held in GwtFriendlyUuid and a BigInteger of
 * the same 128-bit value. The BigInteger is formatted as hex, left-padded to 32 digits and split
 * into groups of 8-4-4-4-12. The reverse path strips every dash and parses the rest as base 16. A
 * separate regex check lets callers test a string's shape before wrapping it.
 */
package com.quabelor.reb.services.hibernate;

import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.math.BigInteger;
import java.util.regex.Pattern;

public class GwtFriendlyUuidServerSideHelper {
    /**
     * Matches the whole string in the dashed 8-4-4-4-12 layout, with lowercase hex digits only.
     */
    private static final Pattern uuidRegEx = Pattern.compile("[a-f,0-9]{8}-[a-f,0-9]{4}-[a-f,0-9]{4}-[a-f,0-9]{4}-[a-f,0-9]{12}");

    private GwtFriendlyUuidServerSideHelper() {
    }
    public static GwtFriendlyUuid convertToGwtFriendlyUuid(BigInteger integerValue) {
        // BigInteger.toString(16) drops leading zeros, so insertDashes restores them. For example,
        // 255 becomes "ff", which becomes "00000000-0000-0000-0000-0000000000ff".
        String uuidAsString = insertDashes(integerValue.toString(16));
        return new GwtFriendlyUuid(uuidAsString.toLowerCase());
    }

    private static String insertDashes(String hexString) {
        StringBuilder sb = new StringBuilder();
        // More than 32 hex digits means the value is at least 2^128 and cannot fit the UUID
        // layout.
        if(hexString.length() > 32) {
            throw new IllegalArgumentException("hexString");
        }
        String paddedHexString;
        if(hexString.length() < 32) {
            String stringOfZeros = generateAbitraryNumberOfChars('0', 32 - hexString.length());
            paddedHexString = stringOfZeros + hexString;
        } else {
            paddedHexString = hexString;
        }
        // The fixed substring offsets rely on paddedHexString being exactly 32 characters long.
        sb.append(paddedHexString.substring(0,8));
        sb.append("-");
        sb.append(paddedHexString.substring(8,12));
        sb.append("-");
        sb.append(paddedHexString.substring(12, 16));
        sb.append("-");
        sb.append(paddedHexString.substring(16, 20));
        sb.append("-");
        sb.append(paddedHexString.substring(20, 32));
        return sb.toString();
    }


    public static boolean isValid(String uuid) {
        return uuidRegEx.matcher(uuid).matches();
    }

    private static String generateAbitraryNumberOfChars(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    public static BigInteger convertToBigInteger(GwtFriendlyUuid gwtUuid) {
        // Removing the dashes leaves 32 hex digits. Any leading zeros are lost in the BigInteger,
        // and convertToGwtFriendlyUuid puts them back.
        String pureHex = removeDashes(gwtUuid.getUuid());
        return new BigInteger(pureHex, 16);
    }

    private static String removeDashes(String uuidString) {
        StringBuilder returnValue = new StringBuilder();
        char[] uuidChars = uuidString.toCharArray();
        for(char uuidChar : uuidChars) {
            if(uuidChar != '-') {
                returnValue.append(uuidChar);
            }
        }
        return returnValue.toString();
    }

}
