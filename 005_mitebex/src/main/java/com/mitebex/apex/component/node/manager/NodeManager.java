/*
 * Boots, supervises and shuts down one node process and the components configured for it. start
 * brings the database to the current patch level, loads the node record named by the bootstrap id,
 * clears what a previous run left for that node and starts the message bus. Unless the active node
 * licence count is exceeded, it then brings every configured component into the runtime map and
 * schedules periodic keep-alive, failover, message, session, configuration and statistics checks
 * on three InternalEventTimers. Those timers call back into the on...Event methods, which share
 * the node model, the runtime component map and the failed-node list. stop, reached through a
 * ShutdownMessage on its own thread, persists the stop request, cancels the timers, stops
 * components, drains the message bus, records STOPPED and ends the JVM under a watchdog timer.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.StartUpLogger;
import com.mitebex.apex.component.communication.NodeMessageBus;
import com.mitebex.apex.component.communication.messages.MessageQueueThresholdExceededMessage;
import com.mitebex.apex.component.communication.messages.NodeFailureMessage;
import com.mitebex.apex.component.communication.messages.NodeLicensingExceededMessage;
import com.mitebex.apex.component.communication.messages.NodeRecoveryMessage;
import com.mitebex.apex.component.communication.messages.NodeStatusRequest;
import com.mitebex.apex.component.communication.messages.ShutdownMessage;
import com.mitebex.apex.component.monitor.health.HealthMonitor;
import com.mitebex.apex.component.node.NodeComponent;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.component.scheduling.quartz.TriggerFilter;
import com.mitebex.apex.component.thread.InternalEvent;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.hibernate.util.HibernateStatisticsLogger;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.location.DeploymentStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.NodeComponentService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.ServiceRequestMessage;
import com.mitebex.foundation.component.communication.jms.sink.MethodCaller;
import com.mitebex.foundation.log.LogWriter;
import com.mitebex.foundation.network.InetSupport;
import com.mitebex.installer.database.PatchDatabaseUpdateHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;

/**
 * The node manager is itself a node component of type NODE_MANAGER. It is kept out of the runtime
 * map, out of stopComponents and out of areAllComponentsStopped, and its own status is persisted
 * separately at the end of a full start and at the end of stop.
 */
public class NodeManager extends NodeComponentImpl implements NodeManagerInternalEventListener, NodeComponentCreator
{
    public static final String VERSION_FILE = "";
    public static final String PROPERTY_FILE_QUALIFIER = "";
    /**
     * Name of the file, inside the configured RB_RESOURCE_DIRECTORY, that outputAdminURL rewrites
     * on each full start with the node URL stored under NODE_URL_KEY.
     */
    public static final String NODE_STOP_URL_FILE = "";

    // Keys for node stop URL  file
    public static final String NODE_URL_KEY = "url";

    /**
     * Multiplier applied to the keep-alive period to get the silence threshold passed to
     * failoverIfNecessary. With a keep-alive period of 30000 and the default 10, the threshold
     * passed is 300000.
     */
    private static final long DEFAULT_KEEP_ALIVE_SCALING_FACTOR = 10L;
    /**
     * Pause in milliseconds between posted messages when the licence gives no positive
     * seconds-per-event value.
     */
    private static final long MIN_DELAY_BETWEEN_INJECTIONS = 50L;

    private static final double QUEUE_CAPACITY_THRESHOLD = 0.9;    
    /**
     * Default for shutdownTimeout, in seconds. stop multiplies it by 1000 for its watchdog timer,
     * for the bus drain wait and for each component's message-processing stop wait.
     */
    private static final long SHUTDOWN_TIMEOUT = 300L;
    /**
     * Polling 48 times at 5000 ms gives at most 240000 ms, four minutes, of waiting for components
     * in stop. This stays below the default 300-second watchdog.
     */
    private static final long SHUTDOWN_POLLING_PERIOD = 5000L;
    private static final long SHUTDOWN_LOOP_MAX = 48L;
    /**
     * Default timeout passed to adoptOrphans; getAdoptOrphansTimeout falls back to it for any
     * value of zero or less.
     */
    private static final long ADOPT_ORPHANED_EVENT_TIMEOUT = 300000L;

    private double defaultQueueThreshold = QUEUE_CAPACITY_THRESHOLD;

    private NodeConfigurator nodeConfigurator;
    private NodeService nodeService;

    private ContactSessionService contactSessionService;
    private NodeComponentService nodeComponentService;
    private LicenseService licenseService;
    private AuditService auditService;
    private InternalEventTimer failoverTimer;
    private InternalEventTimer heartBeatTimer;
    private InternalEventTimer internalEventTimer;
    private NodeLogManager nodeLogManager;
    private Node nodeModel;
    private long keepAliveInterval;
    /**
     * Components running in this node, keyed by their NodeComponentModel id. The node manager
     * never enters this map, and membership decides whether a configuration check adds or removes
     * a component.
     */
    private Map<Long, NodeComponent> runtimeComponentModel = Collections.synchronizedMap(new HashMap<Long, NodeComponent>());
    private TelviRoDataSource telviRoDataSource;
    private PersistentSchedulerManager schedulerManager;
    private TriggerFilter triggerFilter;
    private long contactSessionExpiryPeriod;
    private MethodCaller componentInvocationInterceptor;
    /**
     * Nodes seen as failed on an earlier failover check and not yet reported as recovered. This
     * list is what lets a NodeRecoveryMessage be posted once when a node leaves the failed list.
     */
    private List<Node> failedNode = new ArrayList<Node>();
    private long keepAliveScalingFactor = DEFAULT_KEEP_ALIVE_SCALING_FACTOR;
    private EventService eventService;
    /**
     * Local view of whether Hibernate statistics are collected. onCheckLogHibernateStatisticsEvent
     * compares it with the configuration to detect a change.
     */
    private boolean logHibernateStatistics;
    private HibernateStatisticsLogger hibernateStatisticsLogger;
    private NodeService reservedNodeService;
    private int messageServerReceiverThreadPoolSize = 10;
    private int messageServerReceiverMaxThreadPoolSize = 10;
    private long adoptOrphansTimeout = ADOPT_ORPHANED_EVENT_TIMEOUT;
    private long shutdownTimeout = SHUTDOWN_TIMEOUT;
    /**
     * Maximum number of unposted messages fetched per query in onCheckMessagesEvent.
     */
    private int unpostedMessageBatchSize = 32;
    private String telviRoVersion;
    /**
     * When true, the default, only APPLICATION_SERVER nodes start and shut down the Quartz
     * scheduler. When false, every node does.
     */
    private boolean runQuartzSchedulerOnApplicationNodeOnly = true;

    @Override
    public void start()
    {
        // Must run first, because the configuration it registers is read later by startPolling,
        // outputAdminURL and the Hibernate statistics methods.
        configure();

        // start the logging configuration
        startLogging();

        // this checks to see if the database has been updated to the current patch level
        PatchDatabaseUpdateHandler pdSetup = new PatchDatabaseUpdateHandler(getTelviRoDataSource());
        // Patching happens before the node record is read, so the node, its components and the
        // cleanup calls below work on the current schema. A patch failure ends the JVM with status
        // -1 straight away, without going through shutdownNode.
        try {
            pdSetup.updateDatabase();
        }
        catch (TelviRoDatabaseException e) {
            // logged by the exception logging aspect
            System.exit(-1);
        }

        // this gets our node model
        initializeNodeModel();
        // Persists STARTED as the requested ACTIVITY_STATUS for NODE_MANAGER on this node.
        // persistStopRequest later overwrites the same parameter with STOPPED.
        updateRequestedStatus(ComponentType.NODE_MANAGER, ActivityStatus.STARTED);

        // clear any state left over from a previous run of this node
        getNodeService().unpostMessages(getNodeModel().getId());
        getContactSessionService().deleteAllContactSessions(getNodeModel().getId());
        getEventService().removeAllActiveContinuations(getNodeModel().getId());

        // find the node manager's own component model
        for (NodeComponentModel modelComponent : getNodeModel().getComponents())
        {
            // The loop does not break, so if several components have type NODE_MANAGER the last
            // one becomes this object's model.
            if (modelComponent.getType() == ComponentType.NODE_MANAGER)
            {
                setNodeComponentModel(modelComponent);
            }
        }

        // The bus must run before any component is added, because addComponentToRuntime registers
        // each component with it. If the bus fails to start, the node exits with status 1.
        startMessagingServer();

        // Registered before the licence check, so the ShutdownMessage handler is in place on both
        // the early-return path and the normal path.
        getNodeComponentContext().consume(ShutdownMessage.class);

        // verify the number licenses are valid, if they aren't refuse to run
        if (getLicenseService().isActiveNodeLicensingExceeded(getNodeModel().getType(), getNodeModel().getId()))
        {
            logWarn(LogMessages.INVALID_NODE_LICENSE_KEY);

            // at this stage our message bus is running - but we give our health monitor the opportunity 
            // to register warnings
            for (NodeComponentModel modelComponent : getNodeModel().getComponents())
            {
                // Only the health monitor is brought up on this path, and only if it is not
                // already in the runtime map, so that it can record the licensing error posted
                // next.
                if (modelComponent.getType().equals(ComponentType.HEALTH_MONITOR) && !getRuntimeComponentModel().containsKey(modelComponent.getId()))
                {
                    modelComponent.setNode(getNodeModel());
                    NodeComponent newComp = addComponentToRuntime(modelComponent);
                    getRuntimeComponentModel().put(newComp.getNodeComponentModel().getId(), newComp);
                }
            }

            // tell the health monitor to record the error
            getNodeComponentContext().publish(NodeLicensingExceededMessage.class);
            getNodeComponentContext().post(new NodeLicensingExceededMessage(getNodeModel()));

            // Returning here skips the other components, the periodic checks, keep-alives, the
            // scheduler and onNodeStarted. The message bus and health monitor keep running.
            return;
        }

        // Only application servers get the backfill. The new component is saved and added to the
        // node model before addConfiguredComponentsToRuntime below, so that same call picks it up.
        if (getNodeModel().getType() == NodeType.APPLICATION_SERVER)
        {
            // if the notification response processor component does not exist, we backfill it here

            boolean foundNPR = false;

            for (NodeComponentModel component : getNodeModel().getComponents())
            {
                if (component.getType().equals(ComponentType.NOTIFICATION_RSP_PROCESSOR))
                {
                    foundNPR = true;
                    break;
                }
            }

            if (!foundNPR)
            {
                // create the component and leave it stopped
                NodeComponentModel ncm = new NodeComponentModelImpl();

                ncm.setName("");
                // The model is saved ACTIVE but STOPPED. Whether the runtime copy is started
                // depends on shouldComponentStart reading its ACTIVITY_STATUS configuration, not
                // on this field.
                ncm.setActivityStatus(ActivityStatus.STOPPED);
                ncm.setNode(getNodeModel());
                ncm.setStatus(Status.ACTIVE);
                ncm.setType(ComponentType.NOTIFICATION_RSP_PROCESSOR);

                // save it 
                getNodeComponentService().saveOrUpdate(ncm);

                // add to model
                getNodeModel().addComponent(ncm);
            }
        }

        // Adds, and where configured starts, every component except NODE_MANAGER. Later
        // configuration checks use the same method, which skips ids already in the runtime map.
        addConfiguredComponentsToRuntime(getNodeModel().getComponents());

        getNodeComponentContext().publish(NodeRecoveryMessage.class);

        getNodeComponentContext().publish(ServiceRequestMessage.class);

        // we've started everything else; update our status
        getReservedNodeService().initialKeepAlive(getNodeModel());

        // Runs after the node model is loaded, because the parameter it writes back is qualified
        // by the node id.
        configureHibernateStatisticsLogger();
        beginPeriodicProcessing();

        // setup our scheduler
        if (shouldRunScheduler())
        {
            startScheduler();
        }

        // Everything is good to go from a NodeManager perspective, do any post-start processing.
        onNodeStarted();
    }

    /**
     * The trigger filter receives the node model and is registered as a listener before the
     * scheduler starts. Any exception is logged, and start carries on without a scheduler.
     */
    private void startScheduler()
    {
        try
        {
            getTriggerFilter().setNodeModel(getNodeModel());
            getSchedulerManager().addTriggerListener(getTriggerFilter());
            getSchedulerManager().start();
        }
        catch (Exception e)
        {
            logError(LogMessages.SCHEDULER_START_FAILED, e);
        }
    }

    private void onNodeStarted()
    {
        // Marks this node manager's component model STARTED in the database; the node record
        // itself is updated and saved further down.
        getNodeComponentService().updateStatus(getNodeComponentModel(), ActivityStatus.STARTED);

        // save our admin url to a file (used when stopping)
        outputAdminURL();

        // The version comes from the first matching classpath properties file. When none is found
        // or the key is absent, an empty string is stored as the node version.
        setTelviRoVersion(loadPropertiesFromClasspath().getProperty(VERSION_FILE, ""));

        getNodeModel().setVersion(telviRoVersion);
        getNodeModel().setActivityStatus(ActivityStatus.STARTED);
        getNodeModel().setDeploymentStatus(DeploymentStatus.DEPLOYED);

        try
        {
            //Get current IP address of the host where we are running
            InetAddress inetAddress = InetAddress.getLocalHost();
            String localIP = inetAddress.getHostAddress();

            //Update and store ID's host name if not equal to real host name
            if (!inetAddress.getHostName().equalsIgnoreCase(getNodeModel().getHostName())) {
                logInfo(LogMessages.NODE_UPDATE_HOSTNAME, getNodeModel().getHostName(), inetAddress.getHostName());
                getNodeModel().setHostName(inetAddress.getHostName());
            }

            // Translate the local IP
            String dockerIP = InetSupport.getLocalHostIP(localIP);


            //Update and store ID's host IP if it's recorded in database is not equal to real IP
            if (!dockerIP.equalsIgnoreCase(getNodeModel().getHostIP()))
            {
                // Logs under the same message key as the host name change, passing the old and new
                // IP.
                logInfo(LogMessages.NODE_UPDATE_HOSTNAME, getNodeModel().getHostIP(),dockerIP  );
                getNodeModel().setHostIP(dockerIP);
            }
        }
        catch (UnknownHostException e)
        {
            // logged by the exception logging aspect
        }

        // Runs even when the local host lookup failed; in that case the host name and IP keep
        // their stored values.
        getNodeService().saveOrUpdate(getNodeModel());

        logInfo(LogMessages.STARTED, telviRoVersion);
        getAuditService().saveOrUpdateWithoutLogging(new TelviRoAuditEvent(TelviRoAuditEventType.NODE_STARTED));
    }

    private void outputAdminURL()
    {
        String rbDir = getConfiguration().get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY).getString();
        File f = new File(rbDir + File.separator + NODE_STOP_URL_FILE);
        // Any existing file is removed first, so the old URL does not survive if the new one
        // cannot be written.
        if (f.exists())
        {
            f.delete();
        }

        Properties stopNodeAdminUrl = new Properties();
        stopNodeAdminUrl.put(NODE_URL_KEY, getNodeModel().getURL());

        try
        {
            // Written in java.util.Properties format with a single url entry. A write failure is
            // only logged, and start carries on.
            stopNodeAdminUrl.store(new FileOutputStream(f), null);
        }
        catch (IOException e)
        {
            logError(LogMessages.FAILED_TO_SAVE_ADMIN_URL);
        }

    }

    private void configure()
    {
        // Registers this object for configuration activity as NODE_MANAGER and keeps the returned
        // Configuration, which later lookups such as startPolling read.
        Configuration configuration = getNodeConfigurator().registerForConfigurationActivity(this, ComponentType.NODE_MANAGER);
        setConfiguration(configuration);
    }

    private void startLogging()
    {
        // The log manager is registered and reconfigured before stdout and stderr are redirected.
        // The two confirmation lines printed next therefore already pass through the redirected
        // streams.
        Configuration configuration = getNodeConfigurator().registerForConfigurationActivity(getNodeLogManager());
        getNodeLogManager().reconfigure(configuration);
        setScriptLogDir(configuration);


        StartUpLogger.redirectStdOutAndErrToLog4J();
        System.err.println(logString(LogMessages.REDIRECTED_STDERR));
        System.out.println(logString(LogMessages.REDIRECTED_STDOUT));
    }

    private void initializeNodeModel()
    {
        // The node id comes from the bootstrap configuration. An unknown id logs an error and
        // shutdownNode(1) exits the JVM, so the lines after the check never run with a null node.
        long nodeId = getNodeConfigurator().getBootstrapNodeId();
        Node node = getNodeService().getNodeById(nodeId);

        if (node == null)
        {
            logError(LogMessages.UNKNOWN_NODE_ID);
            shutdownNode(1);
        }

        getNodeService().getCluster(node);

        setNodeModel(node);
    }

    private void refreshNodeModel()
    {
        // Reloads the node by its current id. Unlike initializeNodeModel, a missing record only
        // logs and keeps the old model, so stop can continue.
        long nodeId = getNodeModel().getId();
        Node node = getNodeService().getNodeById(nodeId);

        if (node == null)
        {
            logError(LogMessages.UNKNOWN_NODE_ID);
            return;
        }

        setNodeModel(node);
    }

    private void beginPeriodicProcessing()
    {
        // Each startPolling call schedules its event with the same first delay and period, read
        // from its configuration key or from that key's default.
        startPolling(new LogHibernateStatisticsEvent(this), ConfigurationParameterKey.HIBERNATE_STATISTICS_LOG_INTERVAL, getInternalEventTimer());
        startPolling(new CheckConfigurationActivityEvent(this), ConfigurationParameterKey.NC_POLLING_INTERVAL, getInternalEventTimer());
        startPolling(new CheckMessagesEvent(this), ConfigurationParameterKey.CHECK_MESSAGES_INTERVAL, getInternalEventTimer());
        getNodeComponentContext().publish(NodeFailureMessage.class);
        // The returned period is kept because onFailoverCheckEvent multiplies it by
        // keepAliveScalingFactor. Keep-alive runs on its own timer, so stop can cancel the
        // internal events while keep-alives continue.
        long keepAlive = startPolling(new KeepAliveEvent(this), ConfigurationParameterKey.KEEP_ALIVE_INTERVAL, getHeartBeatTimer());
        setKeepAliveInterval(keepAlive);

        if (getNodeModel().getType() == NodeType.APPLICATION_SERVER)
        {
            // Only application servers check other nodes for failure, and onFailoverCheckEvent
            // also returns at once on notification servers.
            startPolling(new FailoverCheckEvent(this), ConfigurationParameterKey.FAILOVER_CHECK_INTERVAL, getFailoverTimer());
        }

        // Session expiry is polled only on application servers, every CHECK_SESSIONS_INTERVAL.
        if (getNodeModel().getType() == NodeType.APPLICATION_SERVER)
        {
            // we want to clean up stale sessions
            startPolling(new CheckSessionEvent(this), ConfigurationParameterKey.CHECK_SESSIONS_INTERVAL, getInternalEventTimer());
        }

        getNodeComponentContext().publish(MessageQueueThresholdExceededMessage.class);

        startPolling(new CheckComponentStatisticsEvent(this), ConfigurationParameterKey.LOG_COMPONENT_STATISTICS_INTERVAL, getInternalEventTimer());
    }

    public void shutdown(ShutdownMessage shutdownMessage)
    {
        logInfo(LogMessages.SHUTDOWN_REQUESTED);

        // Returns right after starting the thread. The handler that delivered the ShutdownMessage
        // is therefore not blocked by stop, which later waits for the message bus to terminate.
        ShutdownThread shutdownThread = new ShutdownThread();
        Thread t = new Thread(shutdownThread);
        t.start();

    }

    private void stopNode()
    {
        stop();
    }

    /**
     * A reply at all means the node manager is still processing messages, so STARTED is the only
     * value returned.
     */
    public ActivityStatus getNodeStatus(NodeStatusRequest statusRequest)
    {
        // if we are still here, we are started.
        return ActivityStatus.STARTED;
    }

    @Override
    public void onCheckConfigurationActivityEvent()
    {
        // this gets called by the timer to tell the Node Manager to check if configurations are current

        // first inform the components of any deleted configurations 
        Node node = getNodeService().getNodeById(getNodeModel().getId());
        // The node is re-read from the database so that deletions made elsewhere are seen. Runtime
        // components whose model id is missing from this list are stopped and removed before any
        // additions.
        Collection<NodeComponentModel> nodeComponents = node.getComponents();

        removeDeletedComponentsFromRuntime(nodeComponents);

        // then inform the components on the new configurations 
        getNodeConfigurator().onCheckConfigurationActivityEvent();
        // A fresh read after the configurator has handled pending changes. Only components not
        // already in the runtime map are added, so this check never starts an existing component a
        // second time.
        addConfiguredComponentsToRuntime(getNodeService().getNodeById(getNodeModel().getId()).getComponents());
    }

    @Override
    public void onKeepAliveEvent()
    {
        // this simply sets the lastAlive timestamp in the db
        getReservedNodeService().keepAlive(getNodeModel());

        logDebug(LogMessages.NODE_KEEP_ALIVE);
    }

    @Override
    public void onFailoverCheckEvent()
    {
        // Notification servers skip failover handling entirely, including recovery tracking.
        if (getNodeModel().isNotificationServer())
        {
            return;
        }

        // The threshold is keepAliveInterval × keepAliveScalingFactor; for example, a period of
        // 30000 with factor 10 passes 300000. Each node returned gets exactly one
        // NodeFailureMessage in this pass.
        List<Node> failoverNodeList = getNodeService().failoverIfNecessary(getNodeModel(), getKeepAliveInterval() * getKeepAliveScalingFactor());

        for (Node failedNode : failoverNodeList)
        {

            logError(LogMessages.NODE_FAILED, failedNode.getName(), failedNode.getLastAlive().toString());

            //General Message Node_Failed
            getNodeComponentContext().post(new NodeFailureMessage(failedNode));
        }

        // determine all failed nodes and pass them to the health monitor
        List<Node> failedNodes = getNodeService().getFailedNodes();

        // An array copy is iterated. Nodes are matched by id through isNodeInList, so a node
        // already remembered is not added twice.
        if (failedNodes.size() > 0)
        {
            // remember every failed node not already known
            for (Node node : failedNodes.toArray(new Node[failedNodes.size()]))
            {
                if (!isNodeInList(node, getFailedNode()))
                {
                    getFailedNode().add(node);
                }

            }
        }

        // Recovery event is posted only when hearbeat of a node is restored
        // and the node had been in failed state in the past.
        if (getFailedNode().size() > 0)
        {
            // We check over a copy of failedNode list,
            // therefore we can safely remove the element
            // from failedNode list which is being looped
            // (avoids ConcurrentModificationException)

            List<Node> recoveredNodes = new ArrayList<Node>(getFailedNode().size());
            for (Node node : getFailedNode())
            {
                recoveredNodes.add(node);
            }

            // Example: with remembered {A, B} and a current failed list {B}, A is no longer
            // failed. A NodeRecoveryMessage is posted for A and A is dropped, while B stays
            // remembered.
            for (Node foundNode : recoveredNodes)
            {
                if (!isNodeInList(foundNode, failedNodes))
                {
                    getNodeComponentContext().post(new NodeRecoveryMessage(foundNode));
                    getFailedNode().remove(foundNode);
                }
            }
        }
    }

    /**
     * Linear search comparing getId values; an empty list gives false.
     */
    private boolean isNodeInList(Node nodeToTest, List<Node> nodeList)
    {
        boolean found = false;
        for (Node summarisedNode : nodeList)
        {
            if (summarisedNode.getId() == nodeToTest.getId())
            {
                found = true;
                break;
            }
        }

        return found;
    }


    @Override
    public void onCheckMessagesEvent()
    {
        // application servers adopt orphaned messages first
        if (getNodeModel().isApplicationServer())
        {
            // Only application servers adopt orphans, passing getAdoptOrphansTimeout, which is
            // never zero or negative.
            getNodeService().adoptOrphans(getNodeModel(), getAdoptOrphansTimeout());
        }

        // post the unposted messages in batches until none are left
        while (true)
        {

            // Fetches up to unpostedMessageBatchSize messages addressed to this node's bus per
            // pass. The loop ends only when a pass returns an empty list.
            List<MessageBusMessage> messages = getNodeService().getUnpostedMessagesByBusId(getNodeModel().getId(), getUnpostedMessageBatchSize());

            if (messages.size() < 1)
            {
                // we've brought back all the messages; get out.
                break;
            }
            long minDelayBetweenMessageInMillis = MIN_DELAY_BETWEEN_INJECTIONS;
            // Read once per batch, so a licence change takes effect from the next batch. Example:
            // a value of 2 gives 2000 ms between posts. A null, zero or negative value keeps 50
            // ms, so a batch of 32 takes at least about 1.6 seconds.
            Integer secondsPerRecipient = getLicenseService().getNumberOfSecondsPerEvent();
            // for a missing, zero or negative value we use the default.
            if (secondsPerRecipient != null && secondsPerRecipient > 0)
            {
                minDelayBetweenMessageInMillis = secondsPerRecipient * 1000;
            }

            logDebug(LogMessages.BEGIN_PROCESSING_MESSAGES, messages.size());

            for (MessageBusMessage message : messages)
            {
                // sleep between messages (configurable via license) so that they are dispersed a bit
                getNodeComponentContext().post(message);
                // An interrupt only cuts the current pause short; posting continues with the next
                // message.
                try
                {
                    Thread.sleep(minDelayBetweenMessageInMillis);
                }
                catch (InterruptedException e)
                {
                    // logged by the exception logging aspect
                }
            }
            logDebug(LogMessages.COMPLETE_PROCESSING_MESSAGES);

        }
    }

    @Override
    public void onCheckComponentStatisticsEvent()
    {
        // Both counts are only logged, unconsumed messages as a warning and pending recipients at
        // debug level, and only on application servers.
        if (getNodeModel().isApplicationServer())
        {
            long unconsumedMsgCount = getNodeComponentContext().getMessageBus().getNumUnconsumedMessages();
            int pendingRecipients = getNodeComponentContext().getMessageBus().getLocalMessageSize();

            if (unconsumedMsgCount > 0)
            {
                logWarn(LogMessages.UNCONSUMED_MESSAGES_SIZE, Long.valueOf(unconsumedMsgCount));
            }

            if (pendingRecipients > 0)
            {
                logDebug(LogMessages.WORKLOAD_SIZE, pendingRecipients);
            }
        }
    }

    @Override
    public void onCheckLogHibernateStatisticsEvent()
    {
        // handle any changes first
        ConfigurationParameter logStatsParam = getConfiguration().get(ConfigurationParameterKey.HIBERNATE_STATISTICS_LOGGING_ENABLED);
        // The expression !value == flag is true exactly when the configured value differs from the
        // local flag. The warning, statistics reset and flag update therefore happen only on a
        // change, and a missing parameter changes nothing.
        if ((logStatsParam != null) && !logStatsParam.getBooleanValue() == isLogHibernateStatistics())
        {
            if (logStatsParam.getBooleanValue())
            {
                logWarn(LogMessages.HIBERNATE_STATISTICS_LOGGING_ENABLED);
            }
            else
            {
                logWarn(LogMessages.HIBERNATE_STATISTICS_LOGGING_DISABLED);
            }

            // clear the stats so that old values don't carry over the change
            getHibernateStatisticsLogger().getSessionFactory().getStatistics().clear();
            // Statistics collection follows the configured value. The local flag is updated last,
            // so the next run sees no change.
            getHibernateStatisticsLogger().getSessionFactory().getStatistics().setStatisticsEnabled(logStatsParam.getBooleanValue());
            setLogHibernateStatistics(logStatsParam.getBooleanValue());
        }

        // While statistics are enabled, every run logs the accumulated figures at WARN through a
        // new LogWriter and then clears them, so each log entry covers one polling interval.
        if (logStatsParam != null && logStatsParam.getBooleanValue())
        {
            // if enabled, define our logwriter here
            LogWriter writer = new LogWriter(getLoggerName(), Level.WARN);
            getHibernateStatisticsLogger().setLogWriter(writer);

            // log them
            getHibernateStatisticsLogger().logStats();

            // and clear
            getHibernateStatisticsLogger().getSessionFactory().getStatistics().clear();
        }
    }

    @Override
    public void activityStatusChanged(NodeComponentModel component)
    {
        // Persists the given component's current activity status through the node component
        // service.
        getNodeComponentService().updateStatus(component, component.getActivityStatus());
    }

    // stops the node outside of the message processing thread
    public class ShutdownThread implements Runnable
    {
        @Override
        public void run()
        {
            stopNode();
        }
    }

    @Override
    public void stop()
    {
        // Watchdog timer: if stop has not reached shutdownNode within shutdownTimeout seconds (300
        // by default, so 300000 ms), the timer thread logs an error and exits with status 0.
        Timer t = new Timer("");
        TimerTask tt = new TimerTask()
        {
            @Override
            public void run()
            {
                // if the timer expires, shutdown immediately
                logError(LogMessages.SHUTDOWN_TIMED_OUT, getShutdownTimeout());
                shutdownNode(0);
            }
        };
        t.schedule(tt, getShutdownTimeout() * 1000L);

        // Refreshes the node model from the database, so the component list used below is current.
        refreshNodeModel();

        // stop the internal events and persist the stop request
        getInternalEventTimer().cancel();
        // Stores STOPPED in the same NODE_MANAGER ACTIVITY_STATUS parameter that start set to
        // STARTED.
        persistStopRequest();

        logInfo(LogMessages.STOP_CONTACT_SESSIONS_BEGIN);
        getContactSessionService().deleteAllContactSessions(getNodeModel().getId());
        logInfo(LogMessages.STOP_CONTACT_SESSIONS_DONE);
        logInfo(LogMessages.STOP_FAILOVER_TIMER_BEGIN);
        // Failover checks and keep-alives are cancelled only after the internal events and contact
        // sessions. The node keeps recording keep-alives during those earlier steps.
        getFailoverTimer().cancel();
        logInfo(LogMessages.STOP_FAILOVER_TIMER_DONE);
        logInfo(LogMessages.STOP_HEARTBEAT_TIMER_BEGIN);
        getHeartBeatTimer().cancel();
        logInfo(LogMessages.STOP_HEARTBEAT_TIMER_BEGIN);

        try
        {
            // Uses the same node-type rule as start, so the scheduler is shut down only where it
            // was started. Failures are logged and shutdown continues.
            if (shouldRunScheduler())
            {
                logInfo(LogMessages.SCHEDULER_SHUTDOWN_STARTED);
                getSchedulerManager().shutdown();
                logInfo(LogMessages.SCHEDULER_SHUTDOWN_ENDED);
            }
        }
        catch (Exception e)
        {
            logError(LogMessages.SCHEDULER_SHUTDOWN_FAILED, e);
        }

        // begin the shutdown of components 
        logInfo(LogMessages.STOP_COMPONENTS_BEGIN);
        // stopComponents only launches one stopping thread per component and returns. The loop
        // below polls for the result.
        stopComponents();

        // Polls every 5000 ms, up to 48 times. The node model is re-read after each pause because
        // component statuses come from it. An interrupted sleep does not count toward the 48.
        int waitCount = 0;
        while (true)
        {
            // check our components - if not all are STOPPED, wait longer
            // note that we treat NODE_MANAGER as an exceptional case as it includes this thread
            if ((areAllComponentsStopped()) || waitCount >= SHUTDOWN_LOOP_MAX)
            {
                break;
            }

            logInfo(LogMessages.WAITING_FOR_COMPONENTS_TO_STOP);

            try
            {
                Thread.sleep(SHUTDOWN_POLLING_PERIOD);
                waitCount++;
            }
            catch (InterruptedException e)
            {
                // logged by the exception logging aspect
            }

            refreshNodeModel();
        }

        // if we timeout here, we still want to stop the messaging server
        if (waitCount < (SHUTDOWN_LOOP_MAX))
        {
            logInfo(LogMessages.STOP_COMPONENTS_DONE);
        }
        else
        {
            // Reached when 48 polls passed without every component stopping. The bus is still
            // stopped and the state saved afterwards.
            logError(LogMessages.STOP_COMPONENTS_ERROR);
        }

        // stop the MessageServer.
        logInfo(LogMessages.STOP_MESSAGING_SERVER_BEGIN, getShutdownTimeout() * 1000L);
        // Asks the bus to shut down and waits up to shutdownTimeout × 1000 ms. shutdownNow is
        // forced if the bus has not terminated, and errors are swallowed so the stop state is
        // still saved.
        stopMessagingServer(getShutdownTimeout() * 1000L);
        logInfo(LogMessages.STOP_MESSAGING_SERVER_DONE);

        logInfo(LogMessages.PERSIST_STOP_STATE_BEFORE);

        // After the bus stops, the node manager's component model and then the node are marked
        // STOPPED, and the JVM exits with status 0.
        getNodeComponentModel().setActivityStatus(ActivityStatus.STOPPED);
        getNodeComponentService().saveOrUpdate(getNodeComponentModel());
        getNodeService().updateStatus(getNodeModel(), ActivityStatus.STOPPED);
        logInfo(LogMessages.PERSIST_STOP_STATE_AFTER);

        shutdownNode(0);
    }

    private void persistStopRequest()
    {
        logInfo(LogMessages.PERSIST_STOP_REQUEST);

        // The key is qualified by this node's id and the NODE_MANAGER type, so only this node
        // manager's requested status changes.
        QualifiedConfigurationParameterKey qualifiedKey = new QualifiedConfigurationParameterKey();
        qualifiedKey.setNodeId(getNodeModel().getId());
        qualifiedKey.setComponentType(ComponentType.NODE_MANAGER);
        qualifiedKey.setParameterKey(ConfigurationParameterKey.ACTIVITY_STATUS);

        QualifiedConfigurationParameter config = new QualifiedConfigurationParameter(qualifiedKey, ActivityStatus.STOPPED.toString());

        getNodeConfigurator().updateParameter(config);
    }

    private void configureHibernateStatisticsLogger()
    {
        // sync our local state with the global config

        if (isLogHibernateStatistics())
        {
            logWarn(LogMessages.HIBERNATE_STATISTICS_LOGGING_ENABLED);
        }
        // Applies the local flag to Hibernate statistics at startup. The flag is then written back
        // as this node's HIBERNATE_STATISTICS_LOGGING_ENABLED and into the in-memory
        // configuration, so the first periodic check finds no difference unless the configuration
        // changes later.
        getHibernateStatisticsLogger().getSessionFactory().getStatistics().setStatisticsEnabled(isLogHibernateStatistics());

        // store the value back to the db
        QualifiedConfigurationParameterKey qualifiedKey = new QualifiedConfigurationParameterKey();
        qualifiedKey.setNodeId(getNodeModel().getId());
        qualifiedKey.setComponentType(ComponentType.NODE_MANAGER);
        qualifiedKey.setParameterKey(ConfigurationParameterKey.HIBERNATE_STATISTICS_LOGGING_ENABLED);

        QualifiedConfigurationParameter config = new QualifiedConfigurationParameter(qualifiedKey, String.valueOf(isLogHibernateStatistics()));

        getNodeConfigurator().updateParameter(config);
        getConfiguration().put(qualifiedKey.getParameterKey(), config.getUnqualifiedParameter());
    }

    private void shutdownNode(int status)
    {
        // explicitly close the datasource
        try
        {
            // Closing the datasource is attempted before exit. A close failure is ignored, so
            // System.exit still runs.
            logInfo(LogMessages.CLOSE_DB_DATASOURCE_START);
            getTelviRoDataSource().close();
            logInfo(LogMessages.CLOSE_DB_DATASOURCE_END);
        }
        catch (Exception e)
        {
            // fail on close; logged by the exception logging aspect
        }

        logWarn(LogMessages.NODE_EXITING, status);
        // Ends the JVM, so callers never continue past this point; initializeNodeModel and
        // startMessagingServer rely on that.
        System.exit(status);
    }

    // update the requested ACTIVITY_STATUS configuration parameter of the given component type on this node

    @Override
    public void updateRequestedStatus(ComponentType type, ActivityStatus requestedStatus)
    {
        // Builds an ACTIVITY_STATUS key for the given type on this node and stores the status's
        // toString form, which shouldComponentStart later turns back into a status with valueOf.
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.ACTIVITY_STATUS);
        key.setComponentType(type);
        key.setNodeId(getNodeModel().getId());

        QualifiedConfigurationParameter param = new QualifiedConfigurationParameter(key, requestedStatus.toString());
        getNodeConfigurator().updateParameter(param);
    }

    private void stopComponents()
    {
        for (NodeComponentModel nComponent : getNodeModel().getComponents())
        {
            // Starts one ComponentStopJob thread per component. NODE_MANAGER is excluded because
            // the node manager is the one performing the stop.
            if (nComponent.getType() != ComponentType.NODE_MANAGER)
            {
                new ComponentStopJob(nComponent).start();
            }
        }
    }

    private boolean areAllComponentsStopped()
    {
        boolean allStopped = true;

        for (NodeComponentModel nComponent : getNodeModel().getComponents())
        {
            // Status comes from the node model's component records, so it reflects the most recent
            // refreshNodeModel.
            if ((nComponent.getType() != ComponentType.NODE_MANAGER) && (nComponent.getActivityStatus() != ActivityStatus.STOPPED))
            {
                allStopped = false;
                break;
            }
        }

        return allStopped;
    }

    private boolean shouldComponentStart(Configuration config)
    {
        // With no ACTIVITY_STATUS parameter the component starts. Otherwise only a stored STARTED
        // starts it; for example, STOPPED returns false.
        ConfigurationParameter status = config.get(ConfigurationParameterKey.ACTIVITY_STATUS);

        if (status == null)
        {
            return true;
        }

        if (ActivityStatus.valueOf(status.getValue()) == ActivityStatus.STARTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private long startPolling(InternalEvent event, ConfigurationParameterKey key, InternalEventTimer timer)
    {
        // use the key's default if there is no configuration for it
        long timeout = key.defaultLongValue();

        ConfigurationParameter timeoutParam = getConfiguration().get(key);
        if (timeoutParam != null)
        {
            timeout = timeoutParam.getLongValue();
        }

        // With no configured value, the key's defaultLongValue is used both as the first delay and
        // as the period, and that same value is returned.
        timer.schedule(event, timeout, timeout);

        return timeout;
    }

    private void startMessagingServer()
    {
        try
        {
            // The health monitor bean is fetched from NodeBeanFactory and handed to the bus,
            // together with this node's id and the component invocation interceptor, before the
            // bus starts.
            HealthMonitor hm = (HealthMonitor)NodeBeanFactory.getInstance().getBean(ComponentType.HEALTH_MONITOR.springBeanName());

            NodeMessageBus nmb = (NodeMessageBus)NodeBeanFactory.getInstance().getBean("");
            nmb.setNodeId(getNodeModel().getId());
            nmb.setHealthMonitor(hm);
            nmb.setComponentMethodCaller(getComponentInvocationInterceptor());
            nmb.start();

            // start message processing for the node manager itself
            getNodeComponentContext().getMessageBus().startMessageProcessing(this);
        }
        catch (Exception e)
        {
            // Any failure, including a bean lookup failure, logs the node URL and exits with
            // status 1.
            logError(LogMessages.MESSAGING_SERVER_STARTUP_FAILED, getNodeModel().getURL());
            shutdownNode(1);
        }
    }

    private void stopMessagingServer(long msTimeout)
    {
        // this now just stops our message server and waits for queues to drain
        // (or fail)
        try
        {
            // Calls shutdown, waits up to msTimeout ms for termination, and calls shutdownNow only
            // if the wait ran out.
            getNodeComponentContext().getMessageBus().shutdown();
            if (!getNodeComponentContext().getMessageBus().awaitTermination(msTimeout))
            {
                getNodeComponentContext().getMessageBus().shutdownNow();
            }
        }
        catch (Exception e)
        {
            // logged by the exception logging aspect; continue
        }
    }

    private void addConfiguredComponentsToRuntime(Collection<NodeComponentModel> nComponents)
    {
        for (NodeComponentModel nComponent : nComponents)
        {
            // NODE_MANAGER is skipped because this object is registered with the bus directly in
            // startMessagingServer.
            if (nComponent.getType().equals(ComponentType.NODE_MANAGER))
            {
                continue;
            }

            // Components already in the map under the same model id are left alone. New ones get
            // this node model set before they are brought up.
            if (!getRuntimeComponentModel().containsKey(nComponent.getId()))
            {
                nComponent.setNode(getNodeModel());
                NodeComponent newComp = addComponentToRuntime(nComponent);
                NodeComponentModel addedComp = newComp.getNodeComponentModel();

                // Keyed by the id of the model the returned component now holds, which is the
                // model just passed in.
                getRuntimeComponentModel().put(addedComp.getId(), newComp);
            }
        }
    }

    private void removeDeletedComponentsFromRuntime(Collection<NodeComponentModel> nComponents)
    {
        // this pass is more costly than the add, as we must iterate through
        // all nodes on the new collection and only delete those that are not present
        Iterator<NodeComponent> runtimeComponents = getRuntimeComponentModel().values().iterator();
        // For each runtime component, the fresh list is scanned linearly by model id, so the cost
        // is the runtime size multiplied by the list size.
        while (runtimeComponents.hasNext())
        {
            NodeComponent component = runtimeComponents.next();
            boolean found = false;

            for (NodeComponentModel nComponent : nComponents)
            {
                if (component.getNodeComponentModel().getId() == nComponent.getId())
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                // Stops the component's message processing and configuration registration. The
                // entry is then removed through the iterator, so the map is not modified behind
                // the loop.
                removeComponentFromRuntime(component);
                runtimeComponents.remove();
            }
        }
    }

    private NodeComponent addComponentToRuntime(NodeComponentModel nComponent)
    {
        // The component object is looked up in the bean factory by type and then bound to this
        // model.
        NodeComponent component = getLocalComponent(nComponent.getType());
        component.setNodeComponentModel(nComponent);

        // Clears any earlier bus and configuration registration for this component, so it is
        // registered afresh below.
        removeComponentFromRuntime(component);

        try
        {
            // Registration with the bus comes before configuration. If it fails, the error is
            // logged and null is returned without registering for configuration.
            getNodeComponentContext().getMessageBus().startMessageProcessing(component);
        }
        catch (Exception e)
        {
            // fail on add
            logError(LogMessages.FAILED_ADD_NEW_COMPONENT, e);

            return null;
        }

        // yes, we don't add these to the NC model , just the running model
        Configuration componentConfig = getNodeConfigurator().registerForConfigurationActivity(component, nComponent.getType());
        // The component is started only when its requested ACTIVITY_STATUS allows it. The
        // configuration is applied either way, after any start.
        if (shouldComponentStart(componentConfig))
        {
            component.start();
        }
        component.updateConfiguration(componentConfig);

        return component;
    }

    private void removeComponentFromRuntime(NodeComponent nComponent)
    {
        try
        {
            // Waits up to shutdownTimeout seconds for the component's message processing to stop.
            // A failure is only logged, and configuration deregistration still runs.
            getNodeComponentContext().getMessageBus().stopMessageProcessing(nComponent, getShutdownTimeout() * 1000L);
        }
        catch (Exception e)
        {
            // fail on remove
            logError(LogMessages.FAILED_REMOVE_COMPONENT, e);

        }

        getNodeConfigurator().deregisterForConfigurationActivity(nComponent);
    }

    // this gets the bean of the corresponding type from the node bean factory
    private NodeComponent getLocalComponent(ComponentType type)
    {
        // Casts whatever bean the factory returns for the type's spring bean name to
        // NodeComponent.
        return (NodeComponent)NodeBeanFactory.getInstance().getBean(type.springBeanName());
    }

    public InternalEventTimer getHeartBeatTimer()
    {
        return heartBeatTimer;
    }

    public void setHeartBeatTimer(InternalEventTimer heartBeatTimer)
    {
        this.heartBeatTimer = heartBeatTimer;
    }

    public InternalEventTimer getFailoverTimer()
    {
        return failoverTimer;
    }

    public void setFailoverTimer(InternalEventTimer failoverTimer)
    {
        this.failoverTimer = failoverTimer;
    }

    public InternalEventTimer getInternalEventTimer()
    {
        return internalEventTimer;
    }

    public void setInternalEventTimer(InternalEventTimer internalEventTimer)
    {
        this.internalEventTimer = internalEventTimer;
    }

    public NodeConfigurator getNodeConfigurator()
    {
        return nodeConfigurator;
    }

    public void setNodeConfigurator(NodeConfigurator nodeConfigurator)
    {
        this.nodeConfigurator = nodeConfigurator;
    }

    public NodeService getNodeService()
    {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    private long getKeepAliveInterval()
    {
        return keepAliveInterval;
    }

    private void setKeepAliveInterval(long keepAliveInterval)
    {
        this.keepAliveInterval = keepAliveInterval;
    }

    public NodeLogManager getNodeLogManager()
    {
        return nodeLogManager;
    }

    public void setNodeLogManager(NodeLogManager logNodeComponent)
    {
        nodeLogManager = logNodeComponent;
    }

    public NodeComponentService getNodeComponentService()
    {
        return nodeComponentService;
    }

    public void setNodeComponentService(NodeComponentService nodeComponentService)
    {
        this.nodeComponentService = nodeComponentService;
    }

    public Node getNodeModel()
    {
        return nodeModel;
    }

    public void setNodeModel(Node nodeModel)
    {
        this.nodeModel = nodeModel;
    }

    private Map<Long, NodeComponent> getRuntimeComponentModel()
    {
        return runtimeComponentModel;
    }

    public TelviRoDataSource getTelviRoDataSource()
    {
        return telviRoDataSource;
    }

    public void setTelviRoDataSource(TelviRoDataSource telviRoDataSource)
    {
        this.telviRoDataSource = telviRoDataSource;
    }

    public PersistentSchedulerManager getSchedulerManager()
    {
        return schedulerManager;
    }

    public void setSchedulerManager(PersistentSchedulerManager schedulerManager)
    {
        this.schedulerManager = schedulerManager;
    }

    public TriggerFilter getTriggerFilter()
    {
        return triggerFilter;
    }

    public void setTriggerFilter(TriggerFilter triggerFilter)
    {
        this.triggerFilter = triggerFilter;
    }

    public ContactSessionService getContactSessionService()
    {
        return contactSessionService;
    }

    public void setContactSessionService(ContactSessionService contactSessionService)
    {
        this.contactSessionService = contactSessionService;
    }

    @Override
    public void onCheckSessionEvent()
    {
        // The cutoff is now minus contactSessionExpiryPeriod; for example, a period of 3600000 ms
        // gives a cutoff one hour ago, which is passed to deleteExpiredContactSessions.
        Date expiredSessionTime = new Date(new Date().getTime() - this.getContactSessionExpiryPeriod());

        getContactSessionService().deleteExpiredContactSessions(expiredSessionTime);
    }

    public long getContactSessionExpiryPeriod()
    {
        return contactSessionExpiryPeriod;
    }

    public void setContactSessionExpiryPeriod(long contactSessionExpiryPeriod)
    {
        this.contactSessionExpiryPeriod = contactSessionExpiryPeriod;
    }

    public LicenseService getLicenseService()
    {
        return licenseService;
    }

    public void setLicenseService(LicenseService licenseService)
    {
        this.licenseService = licenseService;
    }

    public MethodCaller getComponentInvocationInterceptor()
    {
        return componentInvocationInterceptor;
    }

    public void setComponentInvocationInterceptor(MethodCaller componentInvocationInterceptor)
    {
        this.componentInvocationInterceptor = componentInvocationInterceptor;
    }

    public AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public int getUnpostedMessageBatchSize()
    {
        return this.unpostedMessageBatchSize;
    }

    public void setUnpostedMessageBatchSize(int unpostedMessageBatchSize)
    {
        this.unpostedMessageBatchSize = unpostedMessageBatchSize;
    }

    /**
     * Returns the list itself, not a copy; onFailoverCheckEvent adds and removes through it.
     */
    private List<Node> getFailedNode()
    {
        return failedNode;
    }

    public long getKeepAliveScalingFactor()
    {
        return keepAliveScalingFactor;
    }

    public void setKeepAliveScalingFactor(long keepAliveScalingFactor)
    {
        this.keepAliveScalingFactor = keepAliveScalingFactor;
    }

    public EventService getEventService()
    {
        return eventService;
    }

    public void setEventService(EventService eventService)
    {
        this.eventService = eventService;
    }

    public boolean isLogHibernateStatistics()
    {
        return logHibernateStatistics;
    }

    public void setLogHibernateStatistics(boolean logHibernateStatistics)
    {
        this.logHibernateStatistics = logHibernateStatistics;
    }

    public HibernateStatisticsLogger getHibernateStatisticsLogger()
    {
        return hibernateStatisticsLogger;
    }

    public void setHibernateStatisticsLogger(HibernateStatisticsLogger hibernateStatisticsLogger)
    {
        this.hibernateStatisticsLogger = hibernateStatisticsLogger;
    }

    public NodeService getReservedNodeService()
    {
        return reservedNodeService;
    }

    public void setReservedNodeService(NodeService reservedNodeService)
    {
        this.reservedNodeService = reservedNodeService;
    }

    public double getDefaultQueueThreshold()
    {
        return this.defaultQueueThreshold;
    }

    public void setDefaultQueueThreshold(double defaultQueueThreshold)
    {
        this.defaultQueueThreshold = defaultQueueThreshold;
    }

    public int getMessageServerReceiverThreadPoolSize()
    {
        return messageServerReceiverThreadPoolSize;
    }

    public void setMessageServerReceiverThreadPoolSize(int messageServerReceiverThreadPoolSize)
    {
        this.messageServerReceiverThreadPoolSize = messageServerReceiverThreadPoolSize;
    }

    public int getMessageServerReceiverMaxThreadPoolSize()
    {
        return messageServerReceiverMaxThreadPoolSize;
    }

    public void setMessageServerReceiverMaxThreadPoolSize(int messageServerReceiverMaxThreadPoolSize)
    {
        this.messageServerReceiverMaxThreadPoolSize = messageServerReceiverMaxThreadPoolSize;
    }

    public long getAdoptOrphansTimeout()
    {
        // Zero or negative values fall back to the 300000 default; for example, after
        // setAdoptOrphansTimeout(0) this still returns 300000.
        return (adoptOrphansTimeout <= 0) ? ADOPT_ORPHANED_EVENT_TIMEOUT : adoptOrphansTimeout;
    }

    public void setAdoptOrphansTimeout(long adoptOrphansTimeout)
    {
        this.adoptOrphansTimeout = adoptOrphansTimeout;
    }

    private boolean shouldRunScheduler()
    {
        // Net effect: the result is true for every node when the flag is false, and true only for
        // APPLICATION_SERVER nodes when it is true.
        if (isRunQuartzSchedulerOnApplicationNodeOnly())
        {
            if (isRunQuartzSchedulerOnApplicationNodeOnly() && getNodeModel().getType() == NodeType.APPLICATION_SERVER)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    private Properties loadPropertiesFromClasspath()
    {

        Properties p = new Properties();
        InputStream stream = null;

        try
        {
            // Enumerates every classpath resource with the given name and loads only the first
            // whose URL matches. An empty Properties is returned when nothing matches or loading
            // fails.
            Enumeration<URL> resources = getClass().getClassLoader().getResources("");

            // load the first matching resource
            while (resources.hasMoreElements())
            {
                URL url = resources.nextElement();
                if (url.toString().contains(""))
                {
                    stream = url.openStream();
                    break;
                }
            }

            if(stream != null)
            p.load(stream);
            
            
        } catch(Exception e){
            e.printStackTrace();
        }
        finally 
        {
         
           // The stream is closed whether or not loading succeeded, and close errors are ignored.
           try {
	    if(stream!= null)
            stream.close();
          } 
          
          catch (IOException e) {

            // logged by the exception logging aspect
          }
       }

        return p;
    }

    private void setTelviRoVersion(String telviRoVersion)
    {
        this.telviRoVersion = telviRoVersion;
    }

    public boolean isRunQuartzSchedulerOnApplicationNodeOnly()
    {
        return this.runQuartzSchedulerOnApplicationNodeOnly;
    }

    public void setRunQuartzSchedulerOnApplicationNodeOnly(boolean runQuartzSchedulerOnApplicationNodeOnly)
    {
        this.runQuartzSchedulerOnApplicationNodeOnly = runQuartzSchedulerOnApplicationNodeOnly;
    }

    public long getShutdownTimeout()
    {
        return this.shutdownTimeout;
    }

    public void setShutdownTimeout(long shutdownTimeout)
    {
        this.shutdownTimeout = shutdownTimeout;
    }

    /**
     * Each job is its own thread, so components stop in parallel and stopComponents returns
     * without waiting for any of them.
     */
    class ComponentStopJob extends Thread
    {
        private NodeComponentModel componentModel;

        public ComponentStopJob(NodeComponentModel model)
        {
            setComponentModel(model);
        }

        @Override
        public void run()
        {
            // The component is looked up again from the bean factory by type rather than taken
            // from the runtime map. One that is not started only logs a warning.
            NodeComponent component = getLocalComponent(getComponentModel().getType());

            if (!component.isComponentStarted())
            {
                logWarn(LogMessages.ALREADY_STOPPED_COMPONENT, getComponentModel().getType());
                return;
            }

            logInfo(LogMessages.STOP_COMPONENT_BEGIN, getComponentModel().getType());
            component.stop();
            logInfo(LogMessages.STOP_COMPONENT_DONE, getComponentModel().getType());
        }

        private NodeComponentModel getComponentModel()
        {
            return componentModel;
        }

        private void setComponentModel(NodeComponentModel componentModel)
        {
            this.componentModel = componentModel;
        }
    }
}
