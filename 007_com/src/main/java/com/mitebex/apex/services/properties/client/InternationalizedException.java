/*
 * Declares an exception's technical message, user message key and settable localized message.
 */
package com.mitebex.apex.services.properties.client;

public interface InternationalizedException {

    String getTechinicalMessage();

    String getUserMessageKey();

    String getLocalizedMessage();

    void setLocalizedMessage(String message);
}

