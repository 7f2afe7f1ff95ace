/*
 * Watches a node's health by polling the database connection and message bus on a timer and by
 * reacting to health messages and monitor results, turning each detected condition into a
 * HealthNotificationType. Every path ends in generateNotifications, which formats a localized text
 * from the user strings bundle, logs it and, subject to per-type throttling and log-level rules,
 * runs the notification program, sends mail and raises a notification. start must run before
 * polling happens, since it schedules the timed checks and registers the message types; stop
 * cancels the timer and undoes the registrations. The throttle state is the map of last dispatch
 * times per notification type, shared by all callers of generateNotifications. A database outage
 * that lasts long enough can make the node fail over and end the process.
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
import com.mitebex.apex.component.communication.messages.PingMessage;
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
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class HealthMonitorImpl extends NodeComponentImpl implements HealthMonitor, HealthMonitorInternalEventListener {

    private static final boolean LOG_EXCEPTION = true;

    private static final boolean SEND_EMAIL = true;

    /**
     * Last dispatch time in epoch milliseconds per throttled type; created lazily by its getter
     * and read by notificationsSentRecently.
     */
    private Map<HealthNotificationType, Long> lastNotificationDispatchMap;

    /**
     * Throttle window in milliseconds, since it is compared with a difference of
     * System.currentTimeMillis values; starts at the key's default and is replaced by
     * updateConfiguration.
     */
    private long notificationInterval = ConfigurationParameterKey.HM_NOTIFICATION_INTERVAL.defaultLongValue();

    private InternalEventTimer internalEventTimer;

    private NotificationGenerator notificationGenerator;

    private EmailGenerator emailGenerator;

    private ProgramExecutor programExecutor;

    private DatabaseConnectionMonitor databaseConnectionMonitor;

    private ServiceProviderMonitor serviceProviderMonitor;

    private IntegrationServiceMonitor integrationServiceMonitor;

    private MessageBusMonitor messageBusMonitor;

    private ResourceBundle userStrings;

    private ComboPooledDataSource comboPooledDataSource;

    private TelviRoDataSource telviRoDataSource;

    private NodeService nodeService;
    
    private ConfigurationCipher configurationCipher;
    
    private NodeBootstrapConfiguration nodeInfo;

    /**
     * These two flags are applied only to message bus results in onCheckMessageBusEvent; every
     * other path logs and alerts unconditionally.
     */
    private boolean notifyNodeCommunicationExceptions = true;

    private boolean logNodeCommunicationExceptions = true;

    public ConfigurationCipher getConfigurationCipher() {
        return configurationCipher;
    }

    public void setConfigurationCipher(ConfigurationCipher configurationCipher) {
        this.configurationCipher = configurationCipher;
    }

    @Override
    public boolean isDatabaseConnected() {
        return this.getDatabaseConnectionMonitor().isConnected();
    }

    /**
     * Runs on each database polling tick: logs pool statistics, emits a notification when the
     * monitor reports one is due, fails over if the outage has lasted too long, then dumps the
     * stacks recorded for connections still in use.
     */
    @Override
    public void onCheckDatabaseConnectivityEvent() {
        // Statistics are only for debug output, so any failure reading the pool is swallowed and
        // the connectivity check still runs.
        try {
            logDebug(LogMessages.CONNECTION_POOL_STATS, //
                    this.getComboPooledDataSource().getNumConnectionsDefaultUser(), //
                    this.getComboPooledDataSource().getNumBusyConnectionsDefaultUser(), //
                    this.getComboPooledDataSource().getNumIdleConnectionsDefaultUser(), //
                    this.getComboPooledDataSource().getNumUnclosedOrphanedConnectionsDefaultUser());
        } catch (Exception e) {
        }

        // A notification is produced only when checkDatabaseConnection returns true; the type is
        // then picked from isConnected as read after that check, so a connected state gives
        // RECOVERED and a disconnected one FAILURE.
        if (this.getDatabaseConnectionMonitor().checkDatabaseConnection()) {
            if (this.getDatabaseConnectionMonitor().isConnected()) {
                generateNotifications(HealthNotificationType.DATABASE_CONNECTIVITY_RECOVERED, true, true);
            } else {
                generateNotifications(HealthNotificationType.DATABASE_CONNECTIVITY_FAILURE, true, true);
            }
        }
        // The last successful connection time is read after the check above, so it reflects any
        // reconnect that check just made.
        DatabaseConnection databaseConnection = this.getTelviRoDataSource().getConnectionInfo();
        Date lastDatabaseConnectionTime = this.getDatabaseConnectionMonitor().getLastDatabaseConnectionTime();
        if (!this.getDatabaseConnectionMonitor().isConnected()) {
            // Check whether the connection has been lost long enough to fail over
            if (databaseConnection.shouldFailover(lastDatabaseConnectionTime)) {
                if (databaseConnection.isFailoverConfigured() && this.getNodeInfo().isDatabaseFailoverConfigured()) {
                    logError(LogMessages.DATABASE_FAILOVER);
                    // Failover and exit
                    this.getInternalEventTimer().cancel();
                    databaseConnection.failover();
                    try {
                        // Close errors are ignored because the process exits on the next step
                        // regardless.
                        this.getTelviRoDataSource().close();
                    } catch (Exception e) {
                        // ignore
                    }
                    // Ends the JVM with status 23 right after failover, so nothing after this call
                    // runs on this path.
                    System.exit(23);
                } else {
                    logError(LogMessages.DATABASE_FAILOVER_NOT_CONFIGURED);
                }
            } else {
                logError(LogMessages.DATABASE_UNABLE_TO_CONNECT);
            }
        }
                
        // Each connection in the usage map is reported as unreturned, followed by one debug line
        // per element of the stack trace stored for it; an empty map logs nothing.
        for (Connection connection : this.getTelviRoDataSource().getConnectionUsage().keySet()) {
            logDebug(LogMessages.UNRETURNED_CONNECTION);
            StackTraceElement[] stackTraceElements = this.getTelviRoDataSource().getConnectionUsage().get(connection);
            for (int i = 0; i < stackTraceElements.length; i++) {
                logDebug(LogMessages.STACK_ELEMENT_PREFIX, stackTraceElements[i].toString());
            }
        }
    }

    /**
     * Notifies for the given type and, for the licensing-exceeded case only, also shuts the node
     * down.
     */
    @Override
    public void onSystemHealthEvent(HealthNotificationType healthNotificationType, String... amplifyingInfo) {
        generateNotifications(healthNotificationType, true, true, amplifyingInfo);

        if (healthNotificationType == HealthNotificationType.ACTIVE_NODE_LICENSING_EXCEEDED) {
            // ShutdownMessage is registered as a published type before it is posted, so the post
            // is made on a type this component has declared.
            this.getNodeComponentContext().publish(ShutdownMessage.class);
            this.getNodeComponentContext().post(new ShutdownMessage());
        }
    }

    /**
     * Turns each HealthEvent returned by the service provider monitor into a notification, always
     * with logging and alerts enabled.
     */
    public void performServiceProviderHealthCheck() {
        for (HealthEvent healthEvent : this.getServiceProviderMonitor().checkServiceProviderFailures()) {
            generateNotifications(healthEvent.getType(), true, true, healthEvent.getAmplifyingInfo());
        }
    }

    /**
     * Unlike the other checks, logging and alerting here follow the two node-communication flags,
     * so message bus problems can be silenced by configuration.
     */
    @Override
    public void onCheckMessageBusEvent() {
        for (HealthEvent healthEvent : this.getMessageBusMonitor().checkMessageBus()) {
            generateNotifications(healthEvent.getType(), this.isLogNodeCommunicationExceptions(),
                    this.isNotifyNodeCommunicationExceptions(), healthEvent.getAmplifyingInfo());
        }
    }

    /**
     * Forwards the ping to the message bus monitor, whose state feeds the next
     * onCheckMessageBusEvent.
     */
    public void receivePingMessage(PingMessage pingMessage) {
        this.getMessageBusMonitor().receivePingMessage(pingMessage);
    }

    /**
     * The raw map is handed straight to the integration service monitor, and each event it returns
     * is notified with logging and alerts on.
     */
    public void performIntegrationServicesHealthCheck(Map integrationServices) {
        for (HealthEvent healthEvent : this.getIntegrationServiceMonitor().checkIntegrationServices(integrationServices)) {
            generateNotifications(healthEvent.getType(), true, true, healthEvent.getAmplifyingInfo());
        }
    }

    @Override
    public void updateConfiguration(Configuration configuration) {
        // The parent configuration is applied first, then only the notification interval is read
        // here.
        super.updateConfiguration(configuration);

        //
        // Health Monitor
        //
        if (configuration.containsKey(ConfigurationParameterKey.HM_NOTIFICATION_INTERVAL)) {
            ConfigurationParameter configurationParameter = configuration.get(ConfigurationParameterKey.HM_NOTIFICATION_INTERVAL);
            // A missing key or a null value leaves the current interval in place, so the previous
            // value or the default still holds.
            if (configurationParameter.getValue() != null) {
                this.setNotificationInterval(configurationParameter.getLongValue());
            }
        }
    }

    /**
     * The message is wrapped in a SystemHealthEvent and scheduled with zero delay, so handling
     * runs through the internal event timer instead of on the caller's thread.
     */
    public void receiveSystemHealthMessage(SystemHealthMessage systemHealthMessage) {
        SystemHealthEvent systemHealthEvent = new SystemHealthEvent(this, systemHealthMessage);
        this.getInternalEventTimer().schedule(systemHealthEvent, 0L);
    }

    /**
     * Only records the provider id with the service provider monitor; failures are found later by
     * performServiceProviderHealthCheck.
     */
    public void receiveProtocolProviderNotificationMessage(ProtocolProviderNotificationMessage notificationMessage) {
        this.getServiceProviderMonitor().protocolProviderNotified(notificationMessage.getProtocolProviderId());
    }

    public void receiveUserServiceProviderNotificationMessage(UserServiceProviderNotificationMessage notificationMessage) {
        this.getServiceProviderMonitor().userServiceProviderNotified(notificationMessage.getUserServiceProviderId());
    }

    /**
     * Subscribes to the health-related messages, declares what this component publishes, and
     * starts the two polling checks before marking itself started.
     */
    @Override
    public void start() {
        // Listener messages
        this.getNodeComponentContext().consume(NodeFailureMessage.class);
        this.getNodeComponentContext().consume(NodeRecoveryMessage.class);
        this.getNodeComponentContext().consume(ComponentMisconfigurationMessage.class);

        this.getNodeComponentContext().consume(ExpiredMessagesMessage.class);
        this.getNodeComponentContext().consume(MessageQueueThresholdExceededMessage.class);

        this.getNodeComponentContext().consume(NodeLicensingExceededMessage.class);
        this.getNodeComponentContext().consume(ProtocolProviderDownMessage.class);
        this.getNodeComponentContext().consume(PingMessage.class);

        this.getNodeComponentContext().listen(UserServiceProviderNotificationMessage.class);
        this.getNodeComponentContext().listen(ProtocolProviderNotificationMessage.class);

        // Publisher messages
        this.getNodeComponentContext().publish(InboundEventMessageImpl.class);
        this.getNodeComponentContext().publish(UserServiceProviderNotificationMessage.class);
        this.getNodeComponentContext().publish(ProtocolProviderNotificationMessage.class);
        this.getNodeComponentContext().publish(PingMessage.class);

        // Polling for health checks
        this.startPolling(new CheckDatabaseConnectivityEvent(this), ConfigurationParameterKey.HM_DATABASE_POLLING_INTERVAL);
        this.startPolling(new CheckMessageBusEvent(this), ConfigurationParameterKey.HM_MESSAGE_BUS_POLLING_INTERVAL);

        this.started();
    }

    @Override
    public void stop() {
        // Timer termination
        this.getInternalEventTimer().cancel();

        // Listener messages
        this.getNodeComponentContext().unsubscribe(NodeFailureMessage.class);
        this.getNodeComponentContext().unsubscribe(NodeRecoveryMessage.class);
        this.getNodeComponentContext().unsubscribe(ComponentMisconfigurationMessage.class);

        this.getNodeComponentContext().unsubscribe(UserServiceProviderNotificationMessage.class);
        this.getNodeComponentContext().unsubscribe(ProtocolProviderNotificationMessage.class);

        this.getNodeComponentContext().unsubscribe(ExpiredMessagesMessage.class);
        this.getNodeComponentContext().unsubscribe(MessageQueueThresholdExceededMessage.class);

        this.getNodeComponentContext().unsubscribe(NodeLicensingExceededMessage.class);
        this.getNodeComponentContext().unsubscribe(ProtocolProviderDownMessage.class);
        this.getNodeComponentContext().unsubscribe(PingMessage.class);

        // Publisher messages
        this.getNodeComponentContext().unpublish(InboundEventMessageImpl.class);
        this.getNodeComponentContext().unpublish(UserServiceProviderNotificationMessage.class);
        this.getNodeComponentContext().unpublish(ProtocolProviderNotificationMessage.class);
        this.getNodeComponentContext().unpublish(PingMessage.class);

        this.stopped();
    }

    /**
     * Synchronized, so concurrent callers report unhandled exceptions one at a time; the exception
     * message becomes argument {1} of the template.
     */
    public synchronized void exceptionThrown(Exception e) {
        generateNotifications(HealthNotificationType.UNHANDLED_EXCEPTION, true, true, e.getMessage());
    }

    /**
     * Reads the interval from configuration, falling back to the key's default when no parameter
     * exists, and passes the same value as both timing arguments of schedule.
     */
    private void startPolling(InternalEvent event, ConfigurationParameterKey key) {
        long paramValue = key.defaultLongValue();
        ConfigurationParameter configurationParameter = this.getConfiguration().get(key);
        if (configurationParameter != null) {
            paramValue = configurationParameter.getLongValue();
        }
        this.getInternalEventTimer().schedule(event, paramValue, paramValue);
    }
    
    /**
     * Builds and logs the message, then alerts only when all gates pass: the type is not throttled
     * or its window has elapsed, the type generates notifications, and either it is not restricted
     * to detailed logging or the log level is DETAILED.
     */
    @SuppressExceptionLogging
    private void generateNotifications(HealthNotificationType healthNotificationType, boolean logExceptions, boolean sendAlerts, String... amplifyingInfo) {

        //
        // Construct basic notification information
        String nodeDescription = this.getNodeComponentContext().getNodeComponentModel().getNode().getDescription();

        //
        // Construct notification message
        //
        Object[] messageArgs = new Object[amplifyingInfo.length + 1];
        messageArgs[0] = nodeDescription; // Description of the node
        for (int i = 0; i < amplifyingInfo.length; i++) {
            messageArgs[i + 1] = amplifyingInfo[i]; // And any additional information concerning the system or component
        }

        // The type name is the bundle key; ResourceBundle.getString throws
        // MissingResourceException when it is absent, and this lookup is not caught, so the
        // exception leaves the method before anything is logged.
        String notificationMessage = MessageFormat.format(this.getUserStrings().getString(healthNotificationType.toString()), messageArgs);

        if (logExceptions) {
            logError(LogMessages.HEALTH_EVENT_OCCURED, healthNotificationType.toString(), nodeDescription, notificationMessage);
        }

        if (sendAlerts) {
            //
            // Determine if we should generate notifications
            //

            // Suppress throttled notifications that were sent recently
            if (!this.notificationsSentRecently(healthNotificationType) || !healthNotificationType.throttleOutput()) {

                if (healthNotificationType.generateNotification()) {

                    // Check to see if we should only execute on DETAILED log level
                    if ((!healthNotificationType.notifyOnlyOnDetailedLogLevel() || this.isLogLevelDetailed())) {

                        //
                        // Notifications should be sent for this event
                        //

                        // Run the notification program
                        this.getProgramExecutor().executeProgram();

                        // Send an email, including the detail message if one exists
                        String exceptionNotificationMessage = null;
                        // A missing key here is tolerated and just means mail is sent without a
                        // detail message.
                        try {
                            exceptionNotificationMessage = this.getUserStrings().getString(healthNotificationType.toString() + "");
                        } catch (MissingResourceException e) {
                            // ignore
                        }

                        if (exceptionNotificationMessage == null) {
                            this.getEmailGenerator().sendMail(notificationMessage);
                        } else {
                            this.getEmailGenerator().sendMail(notificationMessage, exceptionNotificationMessage);
                        }

                        // Generate a notification
                        this.getNotificationGenerator().generateNotification(notificationMessage);

                        // Record the dispatch time for throttling
                        if (healthNotificationType.throttleOutput()) {
                            this.setLastNotificationDispatch(healthNotificationType, System.currentTimeMillis());
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for exactly DETAILED; any other level gives false.
     */
    private boolean isLogLevelDetailed() {
        if (this.getLogManager().getLogLevel() == LogLevel.DETAILED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Subtracts the last dispatch from now and compares with the interval; a type never sent reads
     * as 0, so the difference equals the current epoch time and exceeds any interval smaller than
     * that.
     */
    private boolean notificationsSentRecently(HealthNotificationType healthNotificationType) {
        if ((System.currentTimeMillis() - this.getLastNotificationDispatch(healthNotificationType)) < this.getNotificationInterval()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Absent entries are mapped to 0 instead of null so the subtraction in
     * notificationsSentRecently needs no null check.
     */
    private long getLastNotificationDispatch(HealthNotificationType healthNotificationType) {
        Long lastDispatch = this.getLastNotificationDispatchMap().get(healthNotificationType);
        if (lastDispatch == null) {
            return 0;
        }
        return lastDispatch;
    }

    private void setLastNotificationDispatch(HealthNotificationType healthNotificationType, long lastDispatch) {
        this.getLastNotificationDispatchMap().put(healthNotificationType, lastDispatch);
    }

    public InternalEventTimer getInternalEventTimer() {
        return internalEventTimer;
    }

    public void setInternalEventTimer(InternalEventTimer internalEventTimer) {
        this.internalEventTimer = internalEventTimer;
    }

    public EmailGenerator getEmailGenerator() {
        return emailGenerator;
    }

    public void setEmailGenerator(EmailGenerator emailGenerator) {
        this.emailGenerator = emailGenerator;
    }

    public NotificationGenerator getNotificationGenerator() {
        return notificationGenerator;
    }

    public void setNotificationGenerator(NotificationGenerator notificationGenerator) {
        this.notificationGenerator = notificationGenerator;
    }

    public ProgramExecutor getProgramExecutor() {
        return programExecutor;
    }

    public void setProgramExecutor(ProgramExecutor programExecutor) {
        this.programExecutor = programExecutor;
    }

    public ResourceBundle getUserStrings() {
        return userStrings;
    }

    public void setUserStrings(ResourceBundle userStrings) {
        this.userStrings = userStrings;
    }

    private long getNotificationInterval() {
        return notificationInterval;
    }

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
     * Created on first access as a ConcurrentHashMap, so later reads and writes from timer and
     * message threads go through a concurrent map.
     */
    public Map<HealthNotificationType, Long> getLastNotificationDispatchMap() {
        if (lastNotificationDispatchMap == null) {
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
        return this.nodeInfo;
    }
    
    public void setNodeInfo(NodeBootstrapConfiguration nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public boolean isNotifyNodeCommunicationExceptions() {
        return notifyNodeCommunicationExceptions;
    }

    public void setNotifyNodeCommunicationExceptions(boolean notifyCommunicationExceptions) {
        this.notifyNodeCommunicationExceptions = notifyCommunicationExceptions;
    }

    public boolean isLogNodeCommunicationExceptions() {
        return logNodeCommunicationExceptions;
    }

    public void setLogNodeCommunicationExceptions(boolean logCommunicationExceptions) {
        this.logNodeCommunicationExceptions = logCommunicationExceptions;
    }

    public MessageBusMonitor getMessageBusMonitor() {
        return messageBusMonitor;
    }

    public void setMessageBusMonitor(MessageBusMonitor messageBusMonitor) {
        this.messageBusMonitor = messageBusMonitor;
    }

}
