/*
 * Stores and removes the web session records of logged-in users: save returns the new record's id,
 * and the two deletes remove sessions by session id or by server IP address.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.UserSession;

/**
 * Service for the web sessions of the logged in users.
 */
public interface UserSessionService {

    /**
     * Stores a new user session.
     *
     * @return the id of the stored session
     */
    Long save(UserSession userSession);

    void deleteBySessionId(String sessionId);

    /**
     * Removes the sessions held by the server with the given IP address.
     */
    void deleteAllByIpAddress(String ipAddress);
}
