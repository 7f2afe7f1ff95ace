/*
 * Forwards the saving and deleting of user sessions to the injected UserSessionDAO, which must be
 * set through setUserSessionDAO before use.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.UserSessionDAO;
import com.mitebex.apex.model.UserSession;
import com.mitebex.apex.services.view.UserSessionService;

/**
 * User session service backed by the user session DAO.
 */
public class UserSessionServiceImpl extends TelviRoObject implements UserSessionService {

    /** The data access object for the user sessions. */
    private UserSessionDAO userSessionDAO;

    @Override
    public Long save(UserSession userSession) {
        // Returns whatever id the DAO gives back for the saved session.
        return getUserSessionDAO().save(userSession);
    }

    @Override
    public void deleteBySessionId(String sessionId) {
        getUserSessionDAO().deleteBySessionId(sessionId);
    }

    @Override
    public void deleteAllByIpAddress(String ipAddress) {
        // Removes every session of one IP address, not just one session.
        getUserSessionDAO().deleteAllByIpAddress(ipAddress);
    }

    public UserSessionDAO getUserSessionDAO() {
        return userSessionDAO;
    }

    public void setUserSessionDAO(UserSessionDAO userSessionDAO) {
        this.userSessionDAO = userSessionDAO;
    }
}
