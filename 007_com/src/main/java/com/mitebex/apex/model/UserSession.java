/*
 * Contract for recording the session id and the client IP address of a user session.
 */
package com.mitebex.apex.model;

public interface UserSession {
    void setSessionId(String sessionId);
    void setIpAddress(String ipAddress);
}
