/*
 * Builds and parses service identifiers of the form domain|name, where '|' is the only delimiter.
 * getServiceID rejects empty parts and parts that already contain '|', then joins the trimmed
 * parts. isServiceID accepts a string with exactly one '|' and non-empty text on both sides, and
 * the two getters split on it only after that check. getDomainFromClientID treats a client ID as a
 * service ID when it parses as one, and otherwise as a bare domain.
 */
package com.mitebex.apex.services.apia;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

public class ServiceUtil {
    private static final char ID_DELIM = '|';
    private static final String MESSAGE;

    static {
        // Message for the null-argument exception in getDomainFromClientID.
        MESSAGE = unpack("");
    }

    public static String getServiceID(String domain, String apiname) {
        StringUtility.checkEmptyString(domain, new TelviRoInvalidArgumentException(LogMessages.EMPTY_DOMAIN.getLogMessage()));
        StringUtility.checkEmptyString(apiname, new TelviRoInvalidArgumentException(LogMessages.EMPTY_NAME.getLogMessage()));
        // 124 is the character code of '|', the same delimiter that is appended below.
        if (domain.indexOf(124) != -1) {
            throw new TelviRoInvalidArgumentException(LogMessages.DOMAIN_HAS_DELIM.getLogMessage(domain, Character.valueOf('|')));
        } else if (apiname.indexOf(124) != -1) {
            throw new TelviRoInvalidArgumentException(LogMessages.NAME_HAS_DELIM.getLogMessage(apiname, Character.valueOf('|')));
        } else {
            // Capacity uses the untrimmed lengths plus one for the delimiter, which is enough;
            // e.g. " billing " and "invoice" give "billing|invoice".
            StringBuffer id = new StringBuffer(domain.length() + apiname.length() + 1);
            id.append(domain.trim());
            id.append('|');
            id.append(apiname.trim());
            return id.toString();
        }
    }

    public static String getDomainFromServiceID(String serviceID) {
        if (!isServiceID(serviceID)) {
            throw new TelviRoInvalidArgumentException(LogMessages.MALFORMED_SERVICE_ID.getLogMessage(serviceID, Character.valueOf('|')));
        }
        // The check guarantees exactly one delimiter, so "billing | invoice" yields "billing".
        return serviceID.substring(0, serviceID.indexOf(124)).trim();
    }

    public static String getNameFromServiceID(String serviceID) {
        if (!isServiceID(serviceID)) {
            throw new TelviRoInvalidArgumentException(LogMessages.MALFORMED_SERVICE_ID.getLogMessage(serviceID, Character.valueOf('|')));
        }
        return serviceID.substring(serviceID.indexOf(124) + 1).trim();
    }

    public static boolean isServiceID(String serviceID) {
        if (serviceID == null) {
            return false;
        }
        int index = serviceID.indexOf(124);
        int lastIndex = serviceID.lastIndexOf(124);
        // Equal first and last positions mean exactly one delimiter, so "a|b|c" and "ab" are both
        // rejected.
        if (index != -1 && index == lastIndex) {
            String domain = serviceID.substring(0, index);
            String apiname = serviceID.substring(index + 1);
            if (StringUtility.isEmptyString(domain) || StringUtility.isEmptyString(apiname)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static String getDomainFromClientID(String clientID) {
        if (clientID == null) {
            // Unlike isServiceID, which answers false for null, this throws.
            throw new TelviRoNullArgumentException(MESSAGE);
        }
        if (isServiceID(clientID)) {
            return getDomainFromServiceID(clientID);
        }
        // Anything that is not a valid service ID, including "a|b|c", is returned whole after
        // trimming.
        return clientID.trim();
    }

    // Restores an encoded string.
    private static String unpack(String string) {
        char[] chars = string.toCharArray();
        // Each character is XORed with one of five fixed values chosen by its position modulo 5,
        // then the result is interned.
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= i % 5 == 0 ? 57 : (i % 5 == 1 ? 35 : (i % 5 == 2 ? 113 : (i % 5 == 3 ? 7 : 94)));
        return new String(chars).intern();
    }
}
