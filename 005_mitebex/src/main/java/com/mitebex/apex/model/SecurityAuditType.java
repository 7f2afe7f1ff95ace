/*
 * Kinds of security audit; the Authentication-based audit constructor selects AUTHENTICATION.
 */
package com.mitebex.apex.model;

public enum SecurityAuditType
{
    AUTHENTICATION, MOBILE_GATEWAY_AUTHENTICATION, WEB_SERVICE_AUTHENTICATION, SUDO_AUTHENTICATION;

}
