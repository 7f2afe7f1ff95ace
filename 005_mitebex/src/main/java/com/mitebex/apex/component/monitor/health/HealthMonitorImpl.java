/*
 * Watches the health of a node and turns each health condition into a logged error, an email, a
 * notification and a run of an external program. Database polling driven by the timer, system
 * health messages moved onto the internal event timer, service provider and integration service
 * checks, and caught exceptions all pass through generateNotifications. That method formats a
 * localized message from userStrings, logs it and then, subject to per-type throttling and log
 * level rules, dispatches it. All these paths share lastNotificationDispatchMap, which holds the
 * last send time for each notification type. The collaborators must be injected before start,
 * which subscribes to messages and schedules the database polling that stop later cancels.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.LogLevel;
import com.mitebex.apex.component.communication.messages.ComponentMisconfigurationMessage;
import com.mitebex.apex.component.communication.messages.ExpiredMessagesMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.communication.messages.MessageQueueThresholdExceededMessage;
import com.mitebex.apex.component.communication.messages.NodeFailureMessage;
import com.mitebex.apex.component.communication.messages.NodeLicensingExceededMessage;
import com.mitebex.apex.component.communication.messages.NodeRecoveryMessage;
import com.mitebex.apex.component.communication.messages.ProtocolProviderDownMessage;
import com.mitebex.apex.component.communication.messages.ProtocolProviderNotificationMessage;
import com.mitebex.apex.component.communication.messages.ShutdownMessage;
import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.communication.messages.UserServiceProviderNotificationMessage;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.thread.InternalEvent;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.DatabaseConnection;
import com.mitebex.apex.dao.NodeBootstrapConfiguration;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a node component that receives messages and as the listener whose callback
 * methods the internal timer events drive.
 */
public class HealthMonitorImpl extends NodeComponentImpl
                               implements HealthMonitor, HealthMonitorInternalEventListener {
    /**
     * Every call to generateNotifications in this class passes both of these flags, so each event
     * is both logged and considered for dispatch.
     */
    private static final boolean LOG_EXCEPTION = true;

    private static final boolean SEND_EMAIL = true;

    // Suffix appended to a notification type key to look up its optional information
    private static final String KEY_SUFFIX = decode(toChars(""));

    private InternalEventTimer internalEventTimer;
    private NotificationGenerator notificationGenerator;
    private EmailGenerator emailGenerator;
    private ProgramExecutor programExecutor;
    private ResourceBundle userStrings;
    /**
     * Milliseconds, since it is compared against differences of System.currentTimeMillis; starts
     * at the key's default and only updateConfiguration replaces it.
     */
    private long notificationInterval = ConfigurationParameterKey.HM_NOTIFICATION_INTERVAL.defaultLongValue();
    /**
     * Created on first use by its getter, so always read it through getLastNotificationDispatchMap
     * rather than the field.
     */
    private Map<HealthNotificationType, Long> lastNotificationDispatchMap;
    private ComboPooledDataSource comboPooledDataSource;
    private TelviRoDataSource telviRoDataSource;
    private NodeService nodeService;
    private DatabaseConnectionMonitor databaseConnectionMonitor;
    private IntegrationServiceMonitor integrationServiceMonitor;
    private ServiceProviderMonitor serviceProviderMonitor;
    private NodeBootstrapConfiguration nodeInfo;
    private boolean notifyNodeCommunicationExceptions = true;
    private boolean logNodeCommunicationExceptions = true;
    private ConfigurationCipher configurationCipher;

    public ConfigurationCipher getConfigurationCipher() {
        return configurationCipher;
    }

    public void setConfigurationCipher(ConfigurationCipher configurationCipher) {
        this.configurationCipher = configurationCipher;
    }

    /**
     * Reports whatever state the database connection monitor last recorded; it does not probe the
     * database itself.
     */
    @Override
    public boolean isDatabaseConnected() {
        return getDatabaseConnectionMonitor().isConnected();
    }

    //*************************
    // InternalEventListener
    //*************************

    /**
     * Check database connectivity event
     */
    @Override
    public void onCheckDatabaseConnectivityEvent() {
        // Let's log the connection pool stats for debugging
        // If in the log there are multiple connections with the status waiting to close,
        // there's probably a leak somewhere.
        try {
            // Any exception from reading the pool statistics is ignored, so a failing stats call
            // never stops the connectivity check and failover logic that follow.
            logDebug(LogMessages.CONNECTION_POOL_STATS,
                     getComboPooledDataSource().getNumConnectionsDefaultUser(),
                     getComboPooledDataSource().getNumBusyConnectionsDefaultUser(),
                     getComboPooledDataSource().getNumIdleConnectionsDefaultUser(),
                     getComboPooledDataSource().getNumUnclosedOrphanedConnectionsDefaultUser());
        } catch (Exception e1) {
        }

        // A true result from the check leads to exactly one notification, and the connected state
        // read right after it picks which one: connected gives the recovered type, disconnected
        // gives the failure type. A false result sends nothing here.
        if (getDatabaseConnectionMonitor().checkDatabaseConnection()) {
            if (getDatabaseConnectionMonitor().isConnected()) {
                // Notify on recovery
                generateNotifications(
                        HealthNotificationType.DATABASE_CONNECTIVITY_RECOVERED,
                        LOG_EXCEPTION,
                        SEND_EMAIL);
            } else {
                // Notify on a regular polling failure
                generateNotifications(
                        HealthNotificationType.DATABASE_CONNECTIVITY_FAILURE,
                        LOG_EXCEPTION,
                        SEND_EMAIL);
            }
        }

        // If not connected check for failover
        DatabaseConnection databaseConnection = getTelviRoDataSource().getConnectionInfo();
        // Read before the failover decision so shouldFailover can judge how long the database has
        // been unreachable since the last successful connection.
        Date lastDatabaseConnectionTime = getDatabaseConnectionMonitor().getLastDatabaseConnectionTime();
        if (!getDatabaseConnectionMonitor().isConnected()) {
            // While disconnected, every poll ends in exactly one of three outcomes: failover, an
            // error that failover is not configured, or an error that the database is unreachable.
            if (databaseConnection.shouldFailover(lastDatabaseConnectionTime)) {
                // Failover needs both the data source's connection info and the node bootstrap
                // configuration to allow it; if either refuses, the poll only logs an error and
                // the next poll checks again.
                if (databaseConnection.isFailoverConfigured()
                        && getNodeInfo().isDatabaseFailoverConfigured()) {

                    logError(LogMessages.DATABASE_FAILOVER);

                    // There really is no recovery from this so cancel timer, close databases, and exit
                    getInternalEventTimer().cancel();
                    // Runs after the timer is cancelled and before the data source is closed.
                    databaseConnection.failover();

                    try {
                        // Errors on close are ignored because the process exits on the next step
                        // no matter what.
                        getTelviRoDataSource().close();
                    } catch (Exception e) {
                    }

                    // Ends the JVM, so nothing after this point in the method runs in the failover
                    // case.
                    System.exit(23);
                } else {
                    logError(LogMessages.DATABASE_FAILOVER_NOT_CONFIGURED);
                }
            } else {
                logError(LogMessages.DATABASE_UNABLE_TO_CONNECT);
            }
        }

        // Do usage check
        Map<Connection, StackTraceElement[]> connectionUsage = getTelviRoDataSource().getConnectionUsage();
        // Logs each connection in the usage map, with the stack trace recorded for it, at debug
        // level; an empty map logs nothing.
        Iterator<Connection> iterator = connectionUsage.keySet().iterator();
        while (iterator.hasNext()) {
            Connection connection = iterator.next();
            logDebug(LogMessages.UNRETURNED_CONNECTION);
            StackTraceElement [] stackTrace = connectionUsage.get(connection);
            for (int i = 0; i < stackTrace.length; i++) {
                logDebug(LogMessages.STACK_ELEMENT_PREFIX, stackTrace[i].toString());
            }
        }

    }

    /**
     * System health event
     */       
    @Override
    public void onSystemHealthEvent(HealthNotificationType type, String... amplifyingInfo) {

        // The notification goes out before any shutdown, so the licensing event is logged and
        // dispatched while the component is still running.
        generateNotifications(
                type,
                LOG_EXCEPTION,
                SEND_EMAIL,
                amplifyingInfo);

        // Error conditions for some system health event types require that telviro
        // shuts down
        if (type == HealthNotificationType.ACTIVE_NODE_LICENSING_EXCEEDED) {
            // Publish shutdown message
            getNodeComponentContext().publish(ShutdownMessage.class);
            // The component registers as a publisher of ShutdownMessage before posting one.
            ShutdownMessage shutdownMessage = new ShutdownMessage();
            getNodeComponentContext().post(shutdownMessage);
        }
    }

    /**
     * Perform service provider health check
     */
    public void performServiceProviderHealthCheck() {
        // Check for service provider failures
        for (HealthEvent healthEvent : getServiceProviderMonitor().checkServiceProviderFailures()) {
            // Each health event the monitor returns leads to its own call. Throttling works per
            // type, so several events of one throttled type within the interval are all logged but
            // only the first is dispatched.
            generateNotifications(healthEvent.getType(), LOG_EXCEPTION, SEND_EMAIL, healthEvent.getAmplifyingInfo());
        }
    }

    /**
     * Perform integration service health check
     */
    public void performIntegrationServicesHealthCheck(Map integrationServiceStatusMap) {
        // Let the integration service monitor handle everything
        for (HealthEvent healthEvent : getIntegrationServiceMonitor()
                                                 .checkIntegrationServices(integrationServiceStatusMap)) {
            // The status map goes to the integration service monitor unchanged; this method only
            // turns the events it returns into notifications.
            generateNotifications(healthEvent.getType(), LOG_EXCEPTION, SEND_EMAIL, healthEvent.getAmplifyingInfo());
        }
    }


    //*************************
    // NodeComponentImpl
    //*************************

    /**
     * Update configuration
     */
    @Override
    public void updateConfiguration(Configuration configuration) {
        // The base class applies the configuration first; afterwards only the notification
        // interval is read here.
        super.updateConfiguration(configuration);
        if (configuration.containsKey(ConfigurationParameterKey.HM_NOTIFICATION_INTERVAL)) {
            ConfigurationParameter configurationParameter =
                    (ConfigurationParameter)configuration.get(ConfigurationParameterKey.HM_NOTIFICATION_INTERVAL);
            // A parameter that is present but has a null value leaves the current interval in
            // place.
            if (configurationParameter.getValue() != null) {
                setNotificationInterval(configurationParameter.getLongValue());
            }
        }
    }
		
    /**
     * Received a system health message
     * @param systemHealthMessage system health message
     */
    public void receiveSystemHealthMessage(SystemHealthMessage systemHealthMessage) {
        // Wraps the message in an internal event that holds this monitor.
        SystemHealthEvent systemHealthEvent = new SystemHealthEvent(this, systemHealthMessage);
        // Scheduled with zero delay, so the message is handled through the internal timer rather
        // than on the caller's thread.
        getInternalEventTimer().schedule(systemHealthEvent, 0L);
    }

    public void receiveProtocolProviderNotificationMessage(ProtocolProviderNotificationMessage protocolProviderNotificationMessage) {
        // Only the provider id is passed on; the service provider monitor keeps the state that
        // later health checks read.
        getServiceProviderMonitor().protocolProviderNotified(
                protocolProviderNotificationMessage.getProtocolProviderId());
    }

    public void receiveUserServiceProviderNotificationMessage(UserServiceProviderNotificationMessage userServiceProviderNotificationMessage) {
        // Same pattern as protocol providers: the user service provider id is recorded on the
        // service provider monitor.
        getServiceProviderMonitor().userServiceProviderNotified(
                userServiceProviderNotificationMessage.getUserServiceProviderId());
    }

    /**
     * Start
     */
    @Override
    public void start() {
        // Set message consumption
        getNodeComponentContext().consume(NodeFailureMessage.class);
        getNodeComponentContext().consume(NodeRecoveryMessage.class);
        getNodeComponentContext().consume(ComponentMisconfigurationMessage.class);
        getNodeComponentContext().consume(ExpiredMessagesMessage.class);
        getNodeComponentContext().consume(MessageQueueThresholdExceededMessage.class);
        getNodeComponentContext().consume(NodeLicensingExceededMessage.class);
        getNodeComponentContext().consume(ProtocolProviderDownMessage.class);
        
        // Set message listeners
        getNodeComponentContext().listen(UserServiceProviderNotificationMessage.class);
        getNodeComponentContext().listen(ProtocolProviderNotificationMessage.class);

        // Declares the message types this component may publish; stop unpublishes the same three.
        getNodeComponentContext().publish(InboundEventMessageImpl.class);
        getNodeComponentContext().publish(UserServiceProviderNotificationMessage.class);
        getNodeComponentContext().publish(ProtocolProviderNotificationMessage.class);

        // Start database condition polling
        startPolling(new CheckDatabaseConnectivityEvent(this), ConfigurationParameterKey.HM_DATABASE_POLLING_INTERVAL);

        // Marks the component started only after subscriptions and database polling are in place.
        started();
    }

    /**
     * Stop
     */
    @Override
    public void stop() {
        // The timer is cancelled before any message subscription is removed.
        getInternalEventTimer().cancel();

        // Remove message consumption
        getNodeComponentContext().unsubscribe(NodeFailureMessage.class);
        getNodeComponentContext().unsubscribe(NodeRecoveryMessage.class);
        getNodeComponentContext().unsubscribe(ComponentMisconfigurationMessage.class);
        // Removes the two listened-to notification message types along with the consumed ones.
        getNodeComponentContext().unsubscribe(UserServiceProviderNotificationMessage.class);
        getNodeComponentContext().unsubscribe(ProtocolProviderNotificationMessage.class);
        getNodeComponentContext().unsubscribe(ExpiredMessagesMessage.class);
        getNodeComponentContext().unsubscribe(MessageQueueThresholdExceededMessage.class);
        getNodeComponentContext().unsubscribe(NodeLicensingExceededMessage.class);
        getNodeComponentContext().unsubscribe(ProtocolProviderDownMessage.class);

        getNodeComponentContext().unpublish(InboundEventMessageImpl.class);
        getNodeComponentContext().unpublish(UserServiceProviderNotificationMessage.class);
        getNodeComponentContext().unpublish(ProtocolProviderNotificationMessage.class);

        // Marks the component stopped only after every subscription and publication has been
        // removed.
        stopped();
    }


    /**
     * Exception caught handler
     * @param e exception
     */
    public synchronized void exceptionThrown(Exception e) {

        // The exception message becomes the single amplifying parameter; synchronized serializes
        // reports that arrive from several threads at once.
        generateNotifications(
                HealthNotificationType.UNHANDLED_EXCEPTION,
                LOG_EXCEPTION,
                SEND_EMAIL,
                e.getMessage());
    }

    //*************************
    // Internal methods
    //*************************

    /**
     * Start polling
     * @param internalEvent internal event
     * @param key configuration parameter key
     */
    private void startPolling(InternalEvent internalEvent, ConfigurationParameterKey key) {
        // The key's default applies when the configuration has no entry for it. The same value is
        // both the first delay and the period, so 30000 means the first poll after 30 seconds and
        // then one every 30 seconds.
        long interval = key.defaultLongValue();
        ConfigurationParameter configurationParameter = (ConfigurationParameter)getConfiguration().get(key);
        if (configurationParameter != null) interval = configurationParameter.getLongValue();
        getInternalEventTimer().schedule(internalEvent, interval, interval);
    }

    /**
     * Generate notifications
     * @param type health notification type
     * @param logIt boolean to log or not log
     * @param sendIt boolean to generate notifications or not
     * @param amplifyingParams optional amplifying parameters
     */
    @SuppressExceptionLogging
    private void generateNotifications(HealthNotificationType type, boolean logIt, boolean sendIt, String... amplifyingParams) {

        // The node description is always params[0], so a message pattern sees the node as {0} and
        // amplifying values from {1} on.
        String nodeDescription = getNodeComponentContext()
                                         .getNodeComponentModel()
                                         .getNode()
                                         .getDescription();

        // For example, amplifying values ["db1", "timeout"] give params [description, "db1",
        // "timeout"].
        Object [] params = new Object[amplifyingParams.length + 1];
        params[0] = nodeDescription;
        for (int i = 0; i < amplifyingParams.length; i++) {
            params[i + 1] = amplifyingParams[i];
        }

        // getString throws MissingResourceException when a type has no entry in userStrings; it is
        // not caught here, so such a type fails before anything is logged or sent.
        String message = MessageFormat.format(getUserStrings().getString(type.toString()), params);

        // Logging happens before every suppression check below, so each occurrence is logged even
        // when dispatch is throttled or disabled.
        if (logIt) {
            logError(LogMessages.HEALTH_EVENT_OCCURED,
                     type.toString(),
                     nodeDescription,
                     message);
        }

        if (sendIt) {
            // A throttled type is dropped while still inside the interval. With a 60000 ms
            // interval and a last dispatch at 1000000, a call at 1030000 gives 30000, which is
            // under 60000, so it returns; a call at 1070000 gives 70000 and goes on.
            if (notificationsSentRecently(type) && type.throttleOutput()) return;

            // Types that do not generate notifications stop here, after logging.
            if (!type.generateNotification()) return;

            // Some types are dispatched only while the log level is DETAILED.
            if (type.notifyOnlyOnDetailedLogLevel()) {
                if (!isLogLevelDetailed()) return;
            }

            // The program runs once for each dispatched event, before any email is sent.
            getProgramExecutor().executeProgram();

            String optionalInformation = null;

            try {
                // The optional text is looked up under the type name joined with KEY_SUFFIX; a
                // missing key leaves it null.
                optionalInformation = getUserStrings().getString(type.toString() + KEY_SUFFIX);
            } catch (MissingResourceException e) {
                // Optional
            }

            // Picks the single-argument or two-argument sendMail depending on whether optional
            // text was found.
            if (optionalInformation == null) {
                getEmailGenerator().sendMail(message);
            } else {
                getEmailGenerator().sendMail(message, optionalInformation);
            }

            // Only generate a notification while the database is connected
            if (getDatabaseConnectionMonitor().isConnected()) {
                // Emails and the program still go out while the database is down; only this
                // notification is skipped then.
                getNotificationGenerator().generateNotification(message);
            }

            // Only throttled types record a time, so types that are not throttled never get an
            // entry in the map.
            if (type.throttleOutput()) {
                // The time is recorded only after a dispatch, so suppressed or filtered calls
                // never extend the throttle window.
                setLastNotificationDispatch(type, System.currentTimeMillis());
            }
        }
    }

    /**
     * Is log level detailed?
     * @return true when log level is detailed; false otw
     */
    private boolean isLogLevelDetailed() {
        // True only when the level is exactly DETAILED.
        if (getLogManager().getLogLevel() == LogLevel.DETAILED) return true;
        return false;
    }

    /**
     * Notifications sent recently?
     * @param type health notification type
     * @return true when notifications have recently been sent; false otw
     */
    private boolean notificationsSentRecently(HealthNotificationType type) {

        // A type never dispatched reads as 0, so the difference is the full current epoch time and
        // the type counts as not recent unless the interval is larger than that.
        if (System.currentTimeMillis() - getLastNotificationDispatch(type) < getNotificationInterval()) {
            return true;
        }
        return false;
    }

    /**
     * Get last notification dispatch
     * @param type health notification type
     * @return last notification dispatch timestamp
     */
    private long getLastNotificationDispatch(HealthNotificationType type) {
        // A type with no entry yields 0, meaning never dispatched.
        Long time = getLastNotificationDispatchMap().get(type);
        if (time == null) return 0;
        return time;
    }

    /**
     * Set last notification dispatch
     * @param type health notification type
     * @param time timestamp
     */
    private void setLastNotificationDispatch(HealthNotificationType type, long time) {
        // Overwrites any earlier time, so only the latest dispatch for each type counts.
        getLastNotificationDispatchMap().put(type, time);
    }

    //*************************
    // Getters and setters
    //*************************

    /**
     * Get internal event timer
     * @return internal event timer
     */
    public InternalEventTimer getInternalEventTimer() {
        return internalEventTimer;
    }

    /**
     * Set internal event timer
     * @param internalEventTimer internal event time
     */
    public void setInternalEventTimer(InternalEventTimer internalEventTimer) {
        this.internalEventTimer = internalEventTimer;
    }

    /**
     * Get email generator
     * @return email generator
     */
    public EmailGenerator getEmailGenerator() {
        return emailGenerator;
    }

    /**
     * Set email generator
     * @param emailGenerator email generator
     */
    public void setEmailGenerator(EmailGenerator emailGenerator) {
        this.emailGenerator = emailGenerator;
    }

    /**
     * Get notification generator
     * @return notification generator
     */
    public NotificationGenerator getNotificationGenerator() {
        return notificationGenerator;
    }

    /**
     * Set notification generator
     * @param notificationGenerator notification generator
     */
    public void setNotificationGenerator(NotificationGenerator notificationGenerator) {
        this.notificationGenerator = notificationGenerator;
    }

    /**
     * Get program executor
     * @return program executor
     */
    public ProgramExecutor getProgramExecutor() {
        return programExecutor;
    }

    /**
     * Set program executor
     * @param programExecutor program executor
     */
    public void setProgramExecutor(ProgramExecutor programExecutor) {
        this.programExecutor = programExecutor;
    }

    /**
     * Get user strings
     * @return user strings
     */
    public ResourceBundle getUserStrings() {
        return userStrings;
    }

    /**
     * Set user strings
     * @param userStrings user strings
     */
    public void setUserStrings(ResourceBundle userStrings) {
        this.userStrings = userStrings;
    }

    /**
     * Get notification interval
     * @return notification interval
     */
    private long getNotificationInterval() {
        return notificationInterval;
    }

    /**
     * Set notification interval
     * @param notificationInterval notification interval
     */
    private void setNotificationInterval(long notificationInterval) {
        this.notificationInterval = notificationInterval;
    }

    public ComboPooledDataSource getComboPooledDataSource() {
        return comboPooledDataSource;
    }

    public void setComboPooledDataSource(ComboPooledDataSource comboPooledDataSource) {
        this.comboPooledDataSource = comboPooledDataSource;
    }

    public NodeService getNodeService() {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public TelviRoDataSource getTelviRoDataSource() {
        return telviRoDataSource;
    }

    public void setTelviRoDataSource(TelviRoDataSource telviRoDataSource) {
        this.telviRoDataSource = telviRoDataSource;
    }

    /**
     * Get last notification dispatch map
     * @return last notification dispatch map
     */
    public Map<HealthNotificationType, Long> getLastNotificationDispatchMap() {
        if (lastNotificationDispatchMap == null) {
            // A ConcurrentHashMap, because the timer thread and the message handlers both reach
            // generateNotifications.
            lastNotificationDispatchMap = new ConcurrentHashMap<HealthNotificationType, Long>();
        }
        return lastNotificationDispatchMap;
    }

    public DatabaseConnectionMonitor getDatabaseConnectionMonitor() {
        return databaseConnectionMonitor;
    }

    public void setDatabaseConnectionMonitor(DatabaseConnectionMonitor databaseConnectionMonitor) {
        this.databaseConnectionMonitor = databaseConnectionMonitor;
    }

    public ServiceProviderMonitor getServiceProviderMonitor() {
        return serviceProviderMonitor;
    }

    public IntegrationServiceMonitor getIntegrationServiceMonitor() {
        return integrationServiceMonitor;
    }

    public void setIntegrationServiceMonitor(IntegrationServiceMonitor integrationServiceMonitor) {
        this.integrationServiceMonitor = integrationServiceMonitor;
    }
    
    public void setServiceProviderMonitor(ServiceProviderMonitor serviceProviderMonitor) {
        this.serviceProviderMonitor = serviceProviderMonitor;
    }

    public NodeBootstrapConfiguration getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(NodeBootstrapConfiguration nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public boolean isNotifyNodeCommunicationExceptions() {
        return notifyNodeCommunicationExceptions;
    }

    public void setNotifyNodeCommunicationExceptions(boolean notifyNodeCommunicationExceptions) {
        this.notifyNodeCommunicationExceptions = notifyNodeCommunicationExceptions;
    }

    public boolean isLogNodeCommunicationExceptions() {
        return logNodeCommunicationExceptions;
    }

    public void setLogNodeCommunicationExceptions(boolean logNodeCommunicationExceptions) {
        this.logNodeCommunicationExceptions = logNodeCommunicationExceptions;
    }

    /**
     * First decoding step for an encoded string: single characters are masked separately
     * @param s encoded string
     * @return characters of the string
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only a string of exactly one character is changed here, with that character XORed with
        // 0x6c; longer input passes through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    /**
     * Second decoding step: XOR every character with a repeating five-value key
     * @param chars characters from the first step
     * @return decoded string
     */
    private static String decode(char[] chars) {
        // Each character is XORed with one of five key values picked by its index modulo 5; for
        // example, index 7 gives 7 % 5 = 2 and so key 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
