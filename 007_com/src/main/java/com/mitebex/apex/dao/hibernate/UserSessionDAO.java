/*
 * Saves, finds and deletes user sessions by session id, and deletes all sessions from one IP
 * address.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.UserSession;

public interface UserSessionDAO {

    UserSession findBySessionId(String sessionId);

    void deleteBySessionId(String sessionId);

    Long save(UserSession userSession);

    void deleteAllByIpAddress(String ipAddress);
}
