package com.mitebex.apex.services.apia;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Defines utility static methods that provide information and perform operations related to Integration Services.
 */
public class ServiceUtil {

    private static final String NULL_CLIENT_ID_MESSAGE = "";

    private static final char ID_DELIM = '|';

    /**
     * Convenience method which generates the identifier for an Integration Service.
     *
     * @param domain the domain of the service to get the identifier for
     * @param name   the name of the service to get the identifier for
     * @return the identifier of the service having the supplied domain and name
     * @throws TelviRoInvalidArgumentException in the event the supplied domain or name are <code>null</code>, empty
     *                                            or <code>NULL</code>, or contain "|"
     */
    public static String getServiceID(String domain, String name) {

        StringUtility.checkEmptyString(domain, new TelviRoInvalidArgumentException(
                LogMessages.EMPTY_DOMAIN.getLogMessage()));
        StringUtility.checkEmptyString(name, new TelviRoInvalidArgumentException(
                LogMessages.EMPTY_NAME.getLogMessage()));
        // make sure the domain doesn't contain the ID delimiter
        if (domain.indexOf(ID_DELIM) != -1) {
            throw new TelviRoInvalidArgumentException(LogMessages.DOMAIN_HAS_DELIM.getLogMessage(domain, ID_DELIM));
        }
        // make sure the name doesn't contain the ID delimiter
        if (name.indexOf(ID_DELIM) != -1) {
            throw new TelviRoInvalidArgumentException(LogMessages.NAME_HAS_DELIM.getLogMessage(name, ID_DELIM));
        }
        StringBuffer buffer = new StringBuffer(domain.length() + name.length() + 1);
        buffer.append(domain.trim());
        buffer.append(ID_DELIM);
        buffer.append(name.trim());
        String id = buffer.toString();
        if (LogMessages.z) {
            TelviRoObject.z = !TelviRoObject.z;
        }
        return id;
    }

    /**
     * Returns the domain from a given Integration Service Identifier.
     *
     * @param id the Integration Service Identifier from which to extract the domain
     * @return the domain part of the Integration Service Identifier
     * @throws TelviRoInvalidArgumentException in the event the supplied Integration Service Identifier is not a
     *                                            valid Identifier
     */
    public static String getDomainFromServiceID(String id) {
        if (isServiceID(id) == false) {
            throw new TelviRoInvalidArgumentException(LogMessages.MALFORMED_SERVICE_ID.getLogMessage(id, ID_DELIM));
        }
        return id.substring(0, id.indexOf(ID_DELIM)).trim();
    }

    /**
     * Returns the name from a given Integration Service Identifier.
     *
     * @param id the Integration Service Identifier from which to extract the name
     * @return the name part of the Integration Service Identifier
     * @throws TelviRoInvalidArgumentException in the event the supplied Integration Service Identifier is not a
     *                                            valid Identifier
     */
    public static String getNameFromServiceID(String id) {
        if (isServiceID(id) == false) {
            throw new TelviRoInvalidArgumentException(LogMessages.MALFORMED_SERVICE_ID.getLogMessage(id, ID_DELIM));
        }
        return id.substring(id.indexOf(ID_DELIM) + 1).trim();
    }

    /**
     * Determines if a given Integration Service Identifier is valid.
     *
     * @param id the Identifier to consider
     * @return <code>true</code> if the supplied identifier is valid, else <code>false</code>
     */
    public static boolean isServiceID(String id) {
        if (id == null) {
            return false;
        }
        int first = id.indexOf(ID_DELIM);
        int last = id.lastIndexOf(ID_DELIM);
        if (first == -1 || first != last) {
            return false;
        }
        String domain = id.substring(0, first);
        String name = id.substring(first + 1);
        if (StringUtility.isEmptyString(domain)) {
            return false;
        }
        if (StringUtility.isEmptyString(name)) {
            return false;
        }
        return true;
    }

    /**
     * Extracts the Domain from a Client Identifier.
     *
     * @param id the Identifier from extract the domain
     * @return the Domain from a Client Identifier
     * @throws TelviRoInvalidArgumentException in the event the supplied Client Identifier is malformed
     * @throws TelviRoNullArgumentException    in the event the supplied Client Identifier is <code>null</code>
     */
    public static String getDomainFromClientID(String id) {
        if (id == null) {
            throw new TelviRoNullArgumentException(NULL_CLIENT_ID_MESSAGE);
        }
        return getDomainFromServiceID(id);
    }
}
