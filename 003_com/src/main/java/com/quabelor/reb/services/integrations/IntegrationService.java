package com.quabelor.reb.services.integrations;

/**
 * Helpers around the integrations of message panels.
 */
public interface IntegrationService {

    /**
     * The plain text of a password stored encrypted for an integration endpoint; null for a null or
     * empty one.
     */
    String decryptPassword(String encryptedPassword);
}
