/*
 * Holds constants only; the private constructor keeps the class from being instantiated.
 */
package com.quabelor.security.permission;

/**
 * Keys used to protect stored secrets.
 */
public final class PermissionConstants {

    /**
     * The system property that holds the key integration endpoint passwords are encrypted with. The
     * key is part of the installation's configuration; it is null when the property is not set.
     */
    public static final String INTEGRATION_ENCRYPTION_KEY_PROPERTY = "quabelor.integration.encryptionKey";

    /**
     * Read once, when the class initializes, so a system property set later is not seen by this
     * constant.
     */
    public static final String INTEGRATION_ENCRYPTION_KEY = System.getProperty(INTEGRATION_ENCRYPTION_KEY_PROPERTY);

    private PermissionConstants() {
    }
}
