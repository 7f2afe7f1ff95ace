package com.telviro.session.listener;

import com.mitebex.apex.model.UserSessionImpl;
import com.mitebex.apex.services.view.UserSessionService;
import com.mitebex.foundation.network.InetSupport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 
 * Session Listener implementation which will receive notifications of session
 * creation and destruction for all users. On receiving these events the user
 * session data gets updated accordingly in the Apex database.
 * <p>
 * A user session is saved once the user agent attribute is added to the
 * session, and deleted when the session is destroyed. On context start all
 * sessions recorded for the local IP address are removed.
 */
public class CurrentLoggedInUserListener implements ServletContextListener,
        HttpSessionListener, HttpSessionAttributeListener {
    /** Generated version ID for serialization. */
    private static final long serialVersionUID = -2365855621761115438L;
    /**
     * Symbolic logger for this class instance.
     */
    private static Logger logger = Logger
            .getLogger(CurrentLoggedInUserListener.class);

    /**
     * Session attribute used to temporarily store the logged in user ID.
     */
    private static final String ATTR_LOGGED_IN_USER_ID = "loggedInUserId";
    /**
     * Session attribute used to temporarily store the logged in user's full
     * name.
     */
    private static final String ATTR_LOGGED_IN_FULL_NAME = "loggedInFullName";
    /**
     * Session attribute used to temporarily store the logged in user's
     * {@code webLogin}.
     */
    private static final String ATTR_WEBLOGIN = "webLoginId";
    /**
     * Session attribute used to temporarily store the logged in user's user
     * agent.
     */
    private static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * The list of required attributes necessary for this listener to execute.
     */
    private static final List<String> REQUIRED_VALUES = Arrays.asList(
            ATTR_LOGGED_IN_USER_ID, ATTR_WEBLOGIN, ATTR_LOGGED_IN_FULL_NAME,
            HEADER_USER_AGENT);
    /**
     * Listener status flag.
     * <p>
     * The default value is {@code false}.
     */
    private AtomicBoolean isListenerEnabled = new AtomicBoolean(false);
    /**
     * The IP address of the current Host but only calculated on first access.
     */
    private String ipAddress;
    /**
     * The service providing user session data.
     */
    private UserSessionService userSessionService;

    /**
     * Default constructor.
     */
    public CurrentLoggedInUserListener() {
        if (logger.isTraceEnabled()) {
            logger.trace("Listener constructed.");
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent se) {
        if (logger.isTraceEnabled()) {
            logger.trace("Consuming contextInitialized event.");
        }

        // Only a root Spring context set up for this web application can supply the service; the
        // bean is looked up by name and cast without a check.
        ApplicationContext context = WebApplicationContextUtils
                .getWebApplicationContext(se.getServletContext());
        this.userSessionService = (UserSessionService) context
                .getBean("transactionalUserSessionService");
        // Session rows recorded for this host are removed before the listener is enabled, so rows
        // saved after startup are never caught by this purge.
        userSessionService.deleteAllByIpAddress(findLocalIPAddress());
        // This is set only after userSessionService is assigned. Until then, sessionDestroyed logs
        // an error and attributeAdded does nothing.
        setIsListenerEnabled(true);
        logger.info("CurrentLoggedInUserListener initialized.");
    }

    @Override
    public void contextDestroyed(ServletContextEvent se) {
        if (logger.isTraceEnabled()) {
            logger.trace("Consuming contextDestroyed event.");
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        if (logger.isTraceEnabled()) {
            String id = se.getSession().getId();
            String message = new StringBuffer("New Session created on ")
                    .append(new Date().toString()).append("\nID: ").append(id)
                    .toString();
            logger.trace(message);
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        String id = se.getSession().getId();

        if (logger.isTraceEnabled()) {
            String message = new StringBuilder("Session destroyed")
                    .append("\nValue of destroyed session ID is ").append(id)
                    .toString();
            logger.trace(message);
        }

        if (isListenerEnabled()) {
            try {
                // Only NoSuchMethodError is caught here; any other throwable from the delete
                // reaches the container.
                this.userSessionService.deleteBySessionId(id);
            } catch (NoSuchMethodError e) {
                logger.warn(
                        "Encountered an known exception during attempt to delete UserSession. This does not indicate a failure",
                        e);
            }
        } else {
            // This is reached for sessions destroyed before contextInitialized finished, or after
            // it failed.
            logger.error("Failed to delete user session " + id
                    + " data. Listener not enabled.");
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        HttpSession session = se.getSession();
        // User-Agent is the trigger and must be the last required attribute added. If it is added
        // before the others, the check below throws. Setting it again on an existing session calls
        // attributeReplaced, which saves nothing.
        if (se.getName().equals(HEADER_USER_AGENT) && isListenerEnabled()) {
            if (allAttributesPresent(session)) {
                String sessionId = session.getId();
                // The user ID must be stored as a numeric String. Any other type fails the cast,
                // and non-digits throw NumberFormatException.
                long userId = Long.parseLong((String) session
                        .getAttribute(ATTR_LOGGED_IN_USER_ID));
                String userFullname = (String) session
                        .getAttribute(ATTR_LOGGED_IN_FULL_NAME);
                // This is the server's own address, not the client's. That is what lets
                // contextInitialized purge this host's rows.
                String ipAddress = findLocalIPAddress();
                // The login time is the session's creation time, not the time of this event.
                Date loginTime = new Date(session.getCreationTime());
                String webLogin = (String) session.getAttribute(ATTR_WEBLOGIN);
                String userAgent = (String) session
                        .getAttribute(HEADER_USER_AGENT);

                if (logger.isDebugEnabled()) {
                    logger.debug("User logged in. " + "Session ID: "
                            + sessionId + ". User ID: " + userId
                            + ". User full name: " + userFullname
                            + ". Login Time: " + loginTime + ". WebLogin: "
                            + webLogin + ". User-Agent: " + userAgent);
                }

                this.userSessionService.save(new UserSessionImpl(sessionId,
                        userFullname, loginTime, ipAddress, webLogin, userAgent,
                        userId));
            } else {
                throw new IllegalStateException(
                        "Expected to find all required attributes in the session but failed."
                                + " Required = " + REQUIRED_VALUES
                                + ". Present = "
                                + Collections.list(session.getAttributeNames()));
            }
        }
    }

    /**
     * Returns {@code true} if all the required attributes exist in the session.
     * 
     * @return See above.
     */
    private boolean allAttributesPresent(HttpSession session) {
        // Only attribute names are checked, not their values or types.
        Collection<String> current = Collections.list(session
                .getAttributeNames());
        return current.containsAll(REQUIRED_VALUES);
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        // We don't want to delete anything here.
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
        // We don't want to do anything here.
    }

    private String findLocalIPAddress() {
        // The address is resolved once and then reused. There is no locking, so concurrent first
        // calls may each resolve it.
        if (this.ipAddress == null) {
            try {
                this.ipAddress = InetSupport.getLocalHostIP(InetAddress
                        .getLocalHost().getHostAddress());
            } catch (UnknownHostException ex) {
                // If this fails during contextInitialized, startup stops before the listener is
                // enabled.
                throw new RuntimeException(
                        "Failed to resolve local IP Address. " + ex.toString());
            }
        }
        return this.ipAddress;
    }

    /**
     * Convenience method used to set the status of this listener.
     * 
     * @param active
     *            The new status of this listener.
     */
    private void setIsListenerEnabled(boolean active) {
        // The atomic write publishes userSessionService, assigned just before it, to request
        // threads that see the flag as true.
        this.isListenerEnabled.set(active);
    }

    /**
     * Convenience method to get the status of this listener.
     * 
     * @return Flag indicating whether or not this listener is enabled.
     */
    private boolean isListenerEnabled() {
        return this.isListenerEnabled.get();
    }
}
