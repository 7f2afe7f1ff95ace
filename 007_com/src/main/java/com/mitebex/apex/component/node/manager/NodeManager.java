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
import java.util.TimerTask;
import java.util.Timer;

import org.apache.log4j.Level;

/**
 * The node manager controls the lifecycle of the node, and its hosted components.
 * It provides a service which initializes the node, starts and stops its hosted
 * components and persists their configuration.
 * 
 */
public class NodeManager extends NodeComponentImpl implements NodeManagerInternalEventListener, NodeComponentCreator {
    
	/**
	 * Name of the file the admin URL is written to.
	 */
	public static final String PROPERTY_FILE_QUALIFIER = "";
	
	public static final String NODE_STOP_URL_FILE = "";
	
	private double defaultQueueThreshold = NodeManager.QUEUE_CAPACITY_THRESHOLD;
	
    /**
     * Key of the version property read from the classpath properties.
     */
    public static final String VERSION_FILE = "";
    
    /**
     * Key of the admin console URL property.
     */
    public static final String NODE_URL_KEY = "url";

    /**
     * Shared control flag of the compiled component, read by NodeConfiguratorImpl; 0 unless set.
     */
    public static int z;
	
	/**
	 * This component knows about the configuration source.
	 */
	private NodeConfigurator nodeConfigurator;
	
	/**
	 * Services that will be used by the NodeManager.
	 */
	private NodeService nodeService;
	private ContactSessionService contactSessionService;
	private NodeComponentService nodeComponentService;
	private LicenseService licenseService;
	private AuditService auditService;
	
	/**
	 * If this instance has been started as an alarm point node, it has an id which can be
	 * used as a look up into the database.  To distinguish between multiple instances on the
	 * same machine that are configured by default properties, the id allows for retrieval of the
	 * correct runtime configuration data.
	 * 
	 */
	private Node nodeModel;
	
	/**
	 * Timers used to schedule the periodic internal events.
	 */
	private InternalEventTimer failoverTimer;
	private InternalEventTimer heartBeatTimer;
	private InternalEventTimer internalEventTimer;
	
	/**
	 * The node manager is responsible for maintaining the node's log file.
	 */
	private NodeLogManager nodeLogManager;
	
	/**
	 * This is the interval at which this node sends a reminder to anyone who cares
	 * that it is still ambulatory.
	 */
	private long keepAliveInterval;
	
	/**
	 * The contents of this map are all the active component instances.
	 */
	private Map<Long, NodeComponent> runtimeComponentModel = Collections.synchronizedMap(new HashMap<Long, NodeComponent>());
	
	private TelviRoDataSource telviRoDataSource;
	private PersistentSchedulerManager schedulerManager;
	private TriggerFilter triggerFilter;
	private long contactSessionExpiryPeriod;
	
	/**
	 * Method caller handed to the node message bus to invoke component methods.
	 */
	private MethodCaller componentInvocationInterceptor;
	
	/**
     * When last keepAlive time exceed KEEP_ALIVE_INTERVAL*KEEP_ALIVE_SCALING_FACTOR, 
     * we failover the node.
     */
	private List<Node> failedNode = new ArrayList<Node>();
    private long keepAliveScalingFactor = NodeManager.DEFAULT_KEEP_ALIVE_SCALING_FACTOR;
    private EventService eventService;
    private boolean logHibernateStatistics;
    private HibernateStatisticsLogger hibernateStatisticsLogger;
    private NodeService reservedNodeService;
	
    private int messageServerReceiverThreadPoolSize = 10;
    private int messageServerReceiverMaxThreadPoolSize = 10;
	
    private long adoptOrphansTimeout = NodeManager.ADOPT_ORPHANED_EVENT_TIMEOUT;
    
    private int unpostedMessageBatchSize = 32;
    
    /**
     * The version of this TelviRo installation.
     */
    private String telviRoVersion;
    
    private boolean runQuartzSchedulerOnApplicationNodeOnly = true;
    
	/**
	 * 0.9 is the default setting for the queue threshold.
	 */
	private static final double QUEUE_CAPACITY_THRESHOLD    = 0.9;
	
	/**
	 * When shutting down this node, the NodeManager waits for SHUTDOWN_TIMEOUT milliseconds before
	 * forcing the node to exit.
	 */
	private static final long SHUTDOWN_TIMEOUT              = 300000;
	
	/**
	 * Read the active components from the database every SHUTDOWN_POLLING_PERIOD milliseconds.
	 */
	private static final long SHUTDOWN_POLLING_PERIOD = 5000;
	
	/**
	 * Poll the database and if the active components have not stopped after SHUTDOWN_LOOP_MAX
	 * tries, just stop the node.
	 */
	private static final long SHUTDOWN_LOOP_MAX             = 48;
	
	/**
     * Default delay between posting two unposted messages.
     */
    private static final long MIN_DELAY_BETWEEN_INJECTIONS = 50;
	
	/**
	 * The number of keep alive events times this amount are allowed to pass before
	 * considering the node moribund.  The default is 10 failed attempts.
	 */
	private static final long DEFAULT_KEEP_ALIVE_SCALING_FACTOR = 10;
    
    /**
     * The amount of time that a node is considered dead before any of its resources
     * are opened up for adoption.
     */
    private static final long ADOPT_ORPHANED_EVENT_TIMEOUT = 5 * 60 * 1000;
    
    /**
     * Updates the database, initializes the node model, clears what this node left unfinished,
     * starts the messaging server and the configured components, and begins periodic processing.
     * 
     * @see com.mitebex.apex.component.node.NodeComponent#start()
     */
    @Override
	public void start() {
        /*
         * Configure and start logging before attempting to start or update the database.
         */
        configure();
        startLogging();
        
        /*
         * If necessary, create a new database model or update an existing model.  On failure
         * the process exits.
         */
        final PatchDatabaseUpdateHandler updater = new PatchDatabaseUpdateHandler(getTelviRoDataSource());
        
        try {
            updater.updateDatabase();
        }
        catch (final TelviRoDatabaseException e) {
            System.exit(-1);
        }
        
        initializeNodeModel();
        updateRequestedStatus(ComponentType.NODE_MANAGER, ActivityStatus.STARTED);
        
        /*
         * Clear out any unfinished messages, contact sessions and continuations left by this node.
         */
        getNodeService().unpostMessages(getNodeModel().getId());
        getContactSessionService().deleteAllContactSessions(getNodeModel().getId());
        getEventService().removeAllActiveContinuations(getNodeModel().getId());
        
        for (final Iterator<NodeComponentModel> iterator = getNodeModel().getComponents().iterator(); iterator.hasNext(); ) {        	
        	NodeComponentModel model = iterator.next();
        	if (model.getType() == ComponentType.NODE_MANAGER) {
        		setNodeComponentModel(model);
        	}
        }

        startMessagingServer();

        // This allows the consumption of shutdown messages.
        getNodeComponentContext().consume(ShutdownMessage.class);
        
        if (getLicenseService().isActiveNodeLicensingExceeded(getNodeModel().getType(), getNodeModel().getId())) {
        	logWarn(LogMessages.INVALID_NODE_LICENSE_KEY);
        	
        	/*
        	 * Start the health monitor if it is not already running.
        	 */
        	for (Iterator <NodeComponentModel> iterator = getNodeModel().getComponents().iterator(); iterator.hasNext(); ) {
        		NodeComponentModel model = iterator.next();
        		
				if (model.getType().equals(ComponentType.HEALTH_MONITOR) && 
						!getRuntimeComponentModel().containsKey(model.getId())) {
	        		model.setNode(getNodeModel());
		        	NodeComponent newComponent = addComponentToRuntime(model);
		        	if (newComponent != null) {
		        		getRuntimeComponentModel().put(newComponent.getNodeComponentModel().getId(), newComponent);
		        	}
				}
        	}
        	
        	getNodeComponentContext().publish(NodeLicensingExceededMessage.class);
        	getNodeComponentContext().post(new NodeLicensingExceededMessage(getNodeModel()));
        	return;
        }
        
        /*
         * If the NotificationResponseProcessor has not been installed, install it and commit to the db.
         */
        if (getNodeModel().getType() == NodeType.APPLICATION_SERVER) {
	        boolean notificationResponseProcessorInstalled = false;
	        for (final Iterator<NodeComponentModel> iterator = getNodeModel().getComponents().iterator(); iterator.hasNext()
	    		&& !notificationResponseProcessorInstalled; ) {
	        	if (iterator.next().getType().equals(ComponentType.NOTIFICATION_RSP_PROCESSOR)) {
	        		notificationResponseProcessorInstalled = true;
	        	}
	        }
	        if (!notificationResponseProcessorInstalled) {
		        NodeComponentModel componentModel = new NodeComponentModelImpl();
		        componentModel.setName("");
		        componentModel.setActivityStatus(ActivityStatus.STOPPED);
		        componentModel.setNode(getNodeModel());
		        componentModel.setStatus(Status.ACTIVE);
		        componentModel.setType(ComponentType.NOTIFICATION_RSP_PROCESSOR);
		        
		        getNodeComponentService().saveOrUpdate(componentModel);
		        
		        getNodeModel().addComponent(componentModel);
	        }
        }
        
        addConfiguredComponentsToRuntime(getNodeModel().getComponents());
        
        /*
         * Publish the recovery and service request messages once the message bus is in place.
         */
        getNodeComponentContext().publish(NodeRecoveryMessage.class);
        getNodeComponentContext().publish(ServiceRequestMessage.class);
        
        /*
         * Record the initial keep alive for this node.
         */
        getReservedNodeService().initialKeepAlive(getNodeModel());
        
        configureHibernateStatisticsLogger();

        beginPeriodicProcessing();
        
        if (shouldRunScheduler()) {
            refreshScheduler();
        	
            startScheduler();
        }   
        
        onNodeStarted();  
	}

    private void startScheduler() {
        /*
         * Post initialization, start the quartz scheduler.
         */
        try {
        	getTriggerFilter().setNodeModel(getNodeModel());

        	getSchedulerManager().addTriggerListener(getTriggerFilter());
        	
        	getSchedulerManager().start();
        }
        catch (final Exception e) {
            logError(LogMessages.SCHEDULER_START_FAILED, e);
        }
    }
	
	/**
	 * Once the node is started, we change the statuses so we know it is live.  This requires saving
	 * the node's configuration to the database.
	 */
	private void onNodeStarted() {
		getNodeComponentService().updateStatus(getNodeComponentModel(), ActivityStatus.STARTED);

        outputAdminURL();
        
        final Properties props = loadPropertiesFromClasspath();
        setTelviRoVersion(props.getProperty(NodeManager.VERSION_FILE, ""));
        
        getNodeModel().setVersion(telviRoVersion);
		getNodeModel().setActivityStatus(ActivityStatus.STARTED);
		getNodeModel().setDeploymentStatus(DeploymentStatus.DEPLOYED);
		
		try {
		    final InetAddress localHost = InetAddress.getLocalHost();
		    
		    /*
		     * Only update the host name if it has changed.
		     */
		    if (!localHost.getHostName().equalsIgnoreCase(getNodeModel().getHostName())) {
                logInfo(LogMessages.NODE_UPDATE_HOSTNAME, getNodeModel().getHostName(), localHost.getHostName());
		        getNodeModel().setHostName(localHost.getHostName());
		    }
		    
		    /*
		     * Only update the host ip if it has changed.
		     */
		    final String hostIP = InetSupport.getLocalHostIP(localHost.getHostAddress());
		    if (!hostIP.equalsIgnoreCase(getNodeModel().getHostIP())) {
                logInfo(LogMessages.NODE_UPDATE_HOSTNAME, getNodeModel().getHostIP(), hostIP);
		        getNodeModel().setHostIP(hostIP);
		    }
		}
		catch (final UnknownHostException e) {
		    // Keep the stored host name and ip.
		}
		
		getNodeService().saveOrUpdate(getNodeModel());

		logInfo(LogMessages.STARTED, telviRoVersion);
		
		getAuditService().saveOrUpdateWithoutLogging(new TelviRoAuditEvent(TelviRoAuditEventType.NODE_STARTED));
	}

    /**
     * Writes the node's admin URL to a properties file in the resource directory.
     */
    private void outputAdminURL() {
        final String path = getConfiguration().get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY).getString();
        final File file = new File(path + File.separator + NodeManager.PROPERTY_FILE_QUALIFIER);
        
        /*
         * Remove any old properties file version.
         */
        if (file.exists()) {
            file.delete();
        }
        
        /*
         * Now output the properties file.
         */
        final Properties props = new Properties();
        props.put(NodeManager.NODE_URL_KEY, getNodeModel().getURL());
        
        try {
            props.store(new FileOutputStream(file), null);
        }
        catch (final IOException e) {
            logError(LogMessages.FAILED_TO_SAVE_ADMIN_URL);
        }
    }
	
	/**
	 * Register with the configuration service so that updates to other node components
	 * can be propagated.
	 */
    private void configure() {
    	Configuration configParameters = getNodeConfigurator().registerForConfigurationActivity(this, ComponentType.NODE_MANAGER);
        setConfiguration(configParameters);
        
    }
    /**
     * Starts the node logging, initializing the log4j manager.
     */
    private void startLogging() {
    	Configuration configParameters = getNodeConfigurator().registerForConfigurationActivity(getNodeLogManager());
        getNodeLogManager().reconfigure(configParameters);
        setScriptLogDir(configParameters);
        StartUpLogger.redirectStdOutAndErrToLog4J();
        System.err.println(logString(LogMessages.REDIRECTED_STDERR));
        System.out.println(logString(LogMessages.REDIRECTED_STDOUT));
    }

	/**
	 * Retrieves the configuration for the node.
	 */
	private void initializeNodeModel() {
		final long bootstrapNodeId = getNodeConfigurator().getBootstrapNodeId();
		final Node thisNode = getNodeService().getNodeById(bootstrapNodeId);
		
		if (thisNode == null) {
			logError(LogMessages.UNKNOWN_NODE_ID);
        	shutdownNode(1);
		}
		
		/*
		 * Initialize the model by initializing the dependent node objects within this node.
		 */
		getNodeService().getCluster(thisNode);
		
		setNodeModel(thisNode);
	}
	
	/**
	 * Refreshes the node from the database.
	 */
	private void refreshNodeModel() {
		final long nodeId = getNodeModel().getId();
		final Node thisNode = getNodeService().getNodeById(nodeId);
		
		if (thisNode == null) {
			logError(LogMessages.UNKNOWN_NODE_ID);
        	return;
		}
		
		setNodeModel(thisNode);
	}
	
	private void refreshScheduler() {
        try {
            final String[] groups = getSchedulerManager().getTriggerGroupNames();
            
            for (int i = 0; i < groups.length; i++) {
                final String[] names = getSchedulerManager().getTriggerNames(groups[i]);
                
                for (int j = 0; j < names.length; j++) {
					logDebug(LogMessages.REFRESH_SCHEDULER, names[j], groups[i]);
                    getSchedulerManager().pauseTrigger(names[j], groups[i]);
                    getSchedulerManager().resumeTrigger(names[j], groups[i]);
                }
            }
    	}
    	catch (final Exception e) {
    		logError(LogMessages.FAILED_REFRESH_SCHEDULER, e.getMessage());
    	}
	}
	
	/**
	 * Beginning of periodic processing
	 */
	private void beginPeriodicProcessing() {
		startPolling(new LogHibernateStatisticsEvent(this), ConfigurationParameterKey.HIBERNATE_STATISTICS_LOG_INTERVAL, getInternalEventTimer());
		
		/*
		 * Check for configuration activity of the hosted components, and start or stop
		 * them as necessary.
		 */
		startPolling(new CheckConfigurationActivityEvent(this), ConfigurationParameterKey.NC_POLLING_INTERVAL, getInternalEventTimer());
		
		/*
		 * Periodically post messages that have not been posted yet.
		 */
		startPolling(new CheckMessagesEvent(this), ConfigurationParameterKey.CHECK_MESSAGES_INTERVAL, getInternalEventTimer());
		
		/*
		 * Publish node failure messages.
		 */
		getNodeComponentContext().publish(NodeFailureMessage.class);
		
		/*
		 * The keep alive time must be set at regular intervals, so that this node is not failed over.
		 */
		setKeepAliveInterval(startPolling(new KeepAliveEvent(this), ConfigurationParameterKey.KEEP_ALIVE_INTERVAL, getHeartBeatTimer()));
		
        if (this.getNodeModel().getType() == NodeType.APPLICATION_SERVER) {
            /*
             * This is the mechanism by which failover works.  Nodes check to see if any other
             * node has failed to signal a keepAlive within the keep alive interval times the scaling factor.
             */
            startPolling(new FailoverCheckEvent(this), ConfigurationParameterKey.FAILOVER_CHECK_INTERVAL, getFailoverTimer());
        }
        
        if (this.getNodeModel().getType() == NodeType.APPLICATION_SERVER) {
            /*
             * This is the mechanism by which expired contact sessions are deleted.
             */
            startPolling(new CheckSessionEvent(this), ConfigurationParameterKey.CHECK_SESSIONS_INTERVAL, getInternalEventTimer());
        }
        
        /*
         * Publish message queue threshold exceeded messages.
         */
        getNodeComponentContext().publish(MessageQueueThresholdExceededMessage.class);
        
        /*
         * Log the component statistics.
         */
        startPolling(new CheckComponentStatisticsEvent(this), ConfigurationParameterKey.LOG_COMPONENT_STATISTICS_INTERVAL, getInternalEventTimer());
	}
	
	/**
	 * NodeComponent interface method used to force node shutdown.
	 * 
	 * @param shutdown Throwaway parameter.
	 * 
	 * @see com.mitebex.apex.component.communication.messages.ShutdownMessage
	 */
	public void shutdown(final ShutdownMessage shutdown) {
		logWarn(LogMessages.SHUTDOWN_REQUESTED);
        ShutdownThread shutdownThread = new ShutdownThread();
        new Thread(shutdownThread).start();
	}
	
	/**
	 * Stops the node; called from the shutdown thread.
	 */
    private void stopNode() {
    	stop();
    }
	
	/**
	 * Answers a status request for this node.
	 * 
	 * @param nodeStatus the status request
	 * @return always STARTED
	 */
	public ActivityStatus getNodeStatus(final NodeStatusRequest nodeStatus) {
		return ActivityStatus.STARTED;
	}

	/**
	 * Any component that has had its configuration changed will be updated at this point.  This allows
	 * any change made from the administration console to eventually be propagated without
	 * necessitating a restart.
	 * 
	 * @see NodeManagerInternalEventListener#onCheckConfigurationActivityEvent()
	 */
	public void onCheckConfigurationActivityEvent() {
	    /*
	     * When getting the configuration activity, it is necessary to recheck
	     * the model of the hosted components.  If a new hosted component exists
	     * in this case, it must be handled.
	     */
	    removeDeletedComponentsFromRuntime(getNodeService().getNodeById(getNodeModel().getId()).getComponents());
		getNodeConfigurator().onCheckConfigurationActivityEvent();
		addConfiguredComponentsToRuntime(getNodeService().getNodeById(getNodeModel().getId()).getComponents());
	}	
	
    /**
     * When this method is called, the NodeManager touches its keepAlive attribute
     * in the node database.  That entries in this table can be used to determine
     * if a node has died, and therefore if it should be failed over.
     */
    public void onKeepAliveEvent() {
    	getReservedNodeService().keepAlive(getNodeModel());
        logDebug(LogMessages.NODE_KEEP_ALIVE);
    }
    
    /**
     * On a timer, this method runs to check whether any of the nodes in the cluster
     * has missed a heartbeat, and thus should be failed over.
     */
    public void onFailoverCheckEvent() {
    	if (getNodeModel().isNotificationServer()) {
    		/*
    		 * Notification servers do not check for failover.
    		 */
    		return;
    	}
    	/*
    	 * KEEPALIVE_INTERVAL*Scaling factor is how long it can be missed before 
    	 * considering a node failed and beginning the failover procedure.
    	 * 
    	 */
    	List<Node> failedNodes = getNodeService().failoverIfNecessary(getNodeModel(), getKeepAliveInterval()*getKeepAliveScalingFactor());
    	for(Node node: failedNodes){
    		logError(LogMessages.NODE_FAILED, new Object[] { node.getName(), node.getLastAlive().toString() });
    		getNodeComponentContext().post(new NodeFailureMessage(node));
    	}
    	
    	List<Node> inUseFailedNodes = getNodeService().getFailedNodes();
    	if (inUseFailedNodes.size() > 0) {
			for (Node failedNode : inUseFailedNodes) {
				if (!isNodeInList(failedNode, getFailedNode())) {
					getFailedNode().add(failedNode);
				}
       		}
    	} 
    	
    	if (getFailedNode().size()>0) {
       		List<Node> copyList = new ArrayList<Node>(getFailedNode().size());
       		for (Node node : getFailedNode()) {
				copyList.add(node);  // copy, since the list is modified below.
			}
       		
       		for (Node failedNode : copyList) {
				if (!isNodeInList(failedNode, inUseFailedNodes)) {
					/*
					 * if node is no longer in failed nodes.  Post message
					 * and remove it from the list.
					 */
					getNodeComponentContext().post(new NodeRecoveryMessage(failedNode));
					getFailedNode().remove(failedNode);
				}
			}
    	}
    }
    
    private boolean isNodeInList(Node node, List<Node> failedNodes) {
    	boolean res = false;
    	for (Node failedNode : failedNodes) {
			if (failedNode.getId() == node.getId()) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
     * Adopts orphaned messages on application servers, then posts this node's unposted
     * messages in batches of getUnpostedMessageBatchSize(), pausing between messages,
     * until none are left.
     */
    public void onCheckMessagesEvent() {
        /*
    	 * Adopt the orphaned messages that have timed out due to a node failure.
    	 */
    	if (getNodeModel().isApplicationServer()) {
    		getNodeService().adoptOrphans(getNodeModel(), getAdoptOrphansTimeout());
    	}
        while (true) {
            final List<MessageBusMessage> messages = getNodeService().getUnpostedMessagesByBusId(getNodeModel().getId(), getUnpostedMessageBatchSize());
            
            if (messages.size() < 1) {
                return;
            }
            
            /*
             * All messages are injected at the same rate.  This is the time that we wait between
             * sending those messages to the message bus.  This is calculated every time we check
             * for messages, but most likely will not change.
             */
            long injectionInterval = NodeManager.MIN_DELAY_BETWEEN_INJECTIONS; // Fifty milliseconds = 20 msg/second.
            
            /*
             * Use the licensed number of seconds per event as the injection interval, if it is set.
             */
            final Integer messageInjectionRate = getLicenseService().getNumberOfSecondsPerEvent();
            if (messageInjectionRate != null && messageInjectionRate.intValue() > 0) {
                injectionInterval = messageInjectionRate.intValue() * 1000;
            }
            
            logDebug(LogMessages.BEGIN_PROCESSING_MESSAGES, messages.size());
            
            for (final Iterator<MessageBusMessage> iterator = messages.iterator(); iterator.hasNext(); ) {
                final MessageBusMessage message = iterator.next();
                
                getNodeComponentContext().post(message);
                
                try {
                    Thread.sleep(injectionInterval);
                }
                catch (final InterruptedException e) {
                    // Continue with the next message.
                }
            }
            logDebug(LogMessages.COMPLETE_PROCESSING_MESSAGES);
        }
    }
    
    /**
	 * Logs the amount of lag in the node
	 */
    public void onCheckComponentStatisticsEvent() {
    	if (getNodeModel().isApplicationServer()) {
	    	long unconsumedMessages = getNodeComponentContext().getMessageBus().getNumUnconsumedMessages();
	    	int consumedMessages = getNodeComponentContext().getMessageBus().getLocalMessageSize();
	    	
	    	/*
	    	 * Only warn if there are unconsumed messages.
	    	 */
	    	if (unconsumedMessages > 0) {
	    		logWarn(LogMessages.UNCONSUMED_MESSAGES_SIZE, unconsumedMessages);
	    	}
	    	
	    	/*
	    	 * Only log anything if the workload is non-zero.
	    	 */
	    	if (consumedMessages > 0) {
	    		logDebug(LogMessages.WORKLOAD_SIZE, consumedMessages);
	    	}
    	}
    }
    
    public void onCheckLogHibernateStatisticsEvent() {
    	final ConfigurationParameter parameter = getConfiguration().get(ConfigurationParameterKey.HIBERNATE_STATISTICS_LOGGING_ENABLED);
    	
    	if (parameter != null &&
    		!parameter.getBooleanValue() == isLogHibernateStatistics()) {
    		if (parameter.getBooleanValue()) {
		    	logWarn(LogMessages.HIBERNATE_STATISTICS_LOGGING_ENABLED);
	    	}
    		else {
    	    	logWarn(LogMessages.HIBERNATE_STATISTICS_LOGGING_DISABLED);
    		}
    		
    		/*
    		 * Reset the statistics and apply the new setting.
    		 */
    		getHibernateStatisticsLogger().getSessionFactory().getStatistics().clear();
	    	getHibernateStatisticsLogger().getSessionFactory().getStatistics().setStatisticsEnabled(parameter.getBooleanValue());
	    	setLogHibernateStatistics(parameter.getBooleanValue());
    	}
    	
    	if (parameter != null && parameter.getBooleanValue()) {
    		/*
    		 * Log the statistics at warn level, then reset them.
    		 */
	    	final LogWriter logWriter = new LogWriter(getLoggerName(), Level.WARN);
	    	getHibernateStatisticsLogger().setLogWriter(logWriter);
	    	
	    	getHibernateStatisticsLogger().logStats();
	    	getHibernateStatisticsLogger().getSessionFactory().getStatistics().clear();
    	}
    }
	
    /**
     * Change the node component's status internally as necessary.
     */
    public void activityStatusChanged(final NodeComponentModel model) {
        getNodeComponentService().updateStatus(model, model.getActivityStatus());
    }
    
	/**
	 * When the stop is called, the hosted components are given a limited time to stop. If they take
	 * too long, an error is logged and the shutdown continues.  If the whole shutdown takes longer
	 * than SHUTDOWN_TIMEOUT, the node exits regardless.
	 */
	public void stop() {
		final TimerTask shutdownTask = new TimerTask() {
			public void run() {
		    	logError(LogMessages.SHUTDOWN_TIMED_OUT);
		    	shutdownNode(0);
			}
		};
		
		Timer timer = new Timer("");
		timer.schedule(shutdownTask, NodeManager.SHUTDOWN_TIMEOUT);
		
		/*
		 * Get the latest status values from the database.
		 */
		refreshNodeModel();
		
        /*
         * Stop the internal event timer.
         */
        getInternalEventTimer().cancel();
		
		/*
		 * Persist a stop status in the database.
		 */
		persistStopRequest();
		
    	/*
    	 * Shut down the contact sessions outstanding.
    	 */
    	logWarn(LogMessages.STOP_CONTACT_SESSIONS_BEGIN);
		getContactSessionService().deleteAllContactSessions(getNodeModel().getId());
    	logWarn(LogMessages.STOP_CONTACT_SESSIONS_DONE);

        /*
		 * Shut down the failover timer 
		 */
        logWarn(LogMessages.STOP_FAILOVER_TIMER_BEGIN);
		getFailoverTimer().cancel();
		logWarn(LogMessages.STOP_FAILOVER_TIMER_DONE);
		
        /*
		 * Cancel the heart beats.
		 */
        logWarn(LogMessages.STOP_HEARTBEAT_TIMER_BEGIN);
		getHeartBeatTimer().cancel();
		logWarn(LogMessages.STOP_HEARTBEAT_TIMER_BEGIN);
		
		/*
		 * Stop the Quartz scheduler
		 */
		try {
			if (shouldRunScheduler()) {
			    logWarn(LogMessages.SCHEDULER_SHUTDOWN_STARTED);
				getSchedulerManager().shutdown();
                logWarn(LogMessages.SCHEDULER_SHUTDOWN_ENDED);
			}
		}
		catch (final Exception e) {
            logError(LogMessages.SCHEDULER_SHUTDOWN_FAILED, e);
        }
		
		/*
		 * Now stop the hosted components.
		 */
		logWarn(LogMessages.STOP_COMPONENTS_BEGIN);
		stopComponents();
		
		int hangs = 0;
		for (; !areAllComponentsStopped() && hangs < NodeManager.SHUTDOWN_LOOP_MAX; ) {
			logWarn(LogMessages.WAITING_FOR_COMPONENTS_TO_STOP);
			
			try {
				Thread.sleep(NodeManager.SHUTDOWN_POLLING_PERIOD);
				
				hangs++;
			}
			catch (final InterruptedException e) {
			    // Poll again.
			}
			
			refreshNodeModel();
		}
		if (hangs < NodeManager.SHUTDOWN_LOOP_MAX) {
	    	logWarn(LogMessages.STOP_COMPONENTS_DONE);
		}
		else {
			logError(LogMessages.STOP_COMPONENTS_ERROR);
		}
		
		logWarn(LogMessages.STOP_MESSAGING_SERVER_BEGIN, NodeManager.SHUTDOWN_TIMEOUT);
		stopMessagingServer(NodeManager.SHUTDOWN_TIMEOUT);
		logWarn(LogMessages.STOP_MESSAGING_SERVER_DONE);
		
		logWarn(LogMessages.PERSIST_STOP_STATE_BEFORE);
		getNodeComponentModel().setActivityStatus(ActivityStatus.STOPPED);
		getNodeComponentService().saveOrUpdate(getNodeComponentModel());
		getNodeService().updateStatus(getNodeModel(), ActivityStatus.STOPPED);
		logWarn(LogMessages.PERSIST_STOP_STATE_AFTER);
        
		shutdownNode(0);
	}

	/**
	 * Persist the STOP request under config parameter ACTIVITY_STATUS.
	 */
	private void persistStopRequest() {
		logInfo(LogMessages.PERSIST_STOP_REQUEST);
    	final QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setNodeId(getNodeModel().getId());
        key.setComponentType(ComponentType.NODE_MANAGER);
        key.setParameterKey(ConfigurationParameterKey.ACTIVITY_STATUS);
    	QualifiedConfigurationParameter parameter = new QualifiedConfigurationParameter(key, ActivityStatus.STOPPED.toString());
    	
    	getNodeConfigurator().updateParameter(parameter);
	}

	private void configureHibernateStatisticsLogger() {
    	if (isLogHibernateStatistics()) {
        	logWarn(LogMessages.HIBERNATE_STATISTICS_LOGGING_ENABLED);
    	}
    	
    	/*
    	 * Set the hibernate statistics logger to collect stats according to the configured setting.
    	 */
    	getHibernateStatisticsLogger().getSessionFactory().getStatistics().setStatisticsEnabled(isLogHibernateStatistics()); 
    	
    	final QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setNodeId(getNodeModel().getId());
        key.setComponentType(ComponentType.NODE_MANAGER);
        key.setParameterKey(ConfigurationParameterKey.HIBERNATE_STATISTICS_LOGGING_ENABLED);
        
        /*
         * Update the database.
         */
    	final QualifiedConfigurationParameter parameter = new QualifiedConfigurationParameter(key, String.valueOf(isLogHibernateStatistics()));
    	getNodeConfigurator().updateParameter(parameter);
    	
    	/*
    	 * And also locally, so that the local value of this is refreshed.
    	 */
    	this.getConfiguration().put(key.getParameterKey(), parameter.getUnqualifiedParameter());
	}
    
    private void shutdownNode(final int exitStatus) {
    	/*
    	 * Close database connections now, in order to die cleanly and quickly when shutting down.
    	 */
    	try {
            logWarn(LogMessages.CLOSE_DB_DATASOURCE_START);
    		getTelviRoDataSource().close();
            logWarn(LogMessages.CLOSE_DB_DATASOURCE_END);
    	}
    	catch (final Exception e) {
            // Exit anyway.
    	}
		
		logWarn(LogMessages.NODE_EXITING, exitStatus);
		System.exit(exitStatus);
    }
	
	public void updateRequestedStatus(final ComponentType type, final ActivityStatus status) {
    	final QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.ACTIVITY_STATUS);
        key.setComponentType(type);
        key.setNodeId(getNodeModel().getId());
        getNodeConfigurator().updateParameter(new QualifiedConfigurationParameter(key, status.toString()));
    }

	/**
	 * Starts a stop job for each hosted component other than the node manager.
	 */
	private void stopComponents() {
		for (final Iterator<NodeComponentModel> i = getNodeModel().getComponents().iterator(); i.hasNext(); ) {
			final NodeComponentModel model = i.next();
			if (model.getType() == ComponentType.NODE_MANAGER) {
				continue;
			}
			final ComponentStopJob stop = new ComponentStopJob(model);
			stop.start();
		}
	}
	
	private boolean areAllComponentsStopped() {
		/*
		 * Loop over the node's configured component's and determine whether
		 * they have all stopped yet.  
		 */
		for (final Iterator<NodeComponentModel> i = getNodeModel().getComponents().iterator(); i.hasNext(); ) {
			final NodeComponentModel model = i.next();
			if (model.getType() == ComponentType.NODE_MANAGER) {
				continue;
			}
			if (model.getActivityStatus() != ActivityStatus.STOPPED) {
				return false;
			}
		}
		
		return true;
	}

	private class ComponentStopJob extends Thread {
		private NodeComponentModel componentModel;
		
		public ComponentStopJob(final NodeComponentModel componentModel) {
			super();
			setComponentModel(componentModel);
		}
	
		/**
		 * Stop the hosted component unless it is already stopped.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			/*
			 * Don't stop already stopped components.
			 */
			final NodeComponent component = getLocalComponent(getComponentModel().getType());
			if (!component.isComponentStarted()) {
				logWarn(LogMessages.ALREADY_STOPPED_COMPONENT, getComponentModel().getType());
				return;
			}
			logWarn(LogMessages.STOP_COMPONENT_BEGIN, getComponentModel().getType());
			component.stop();
			/*
			 * Log the stop; the status is not updated here.
			 */
			logWarn(LogMessages.STOP_COMPONENT_DONE, getComponentModel().getType());
		}
	
		/**
		 * @return Returns the componentModel.
		 */
		private NodeComponentModel getComponentModel() {
			return this.componentModel;
		}
	
		/**
		 * @param componentModel The componentModel to set.
		 */
		private void setComponentModel(final NodeComponentModel componentModel) {
			this.componentModel = componentModel;
		}
		
	}
	
	/**
	 * Stops the node asynchronously.
	 */
	private class ShutdownThread extends Thread {		
		public ShutdownThread() {
			super();
		}
		
		public void run() {
			stopNode();
		}
	}

	/*
	 * Check to see if the component is designated as one that should be started
	 * upon activation.
	 */
	private boolean shouldComponentStart(final Configuration configuration) {
		final ConfigurationParameter parameter = configuration.get(ConfigurationParameterKey.ACTIVITY_STATUS);
		
		if (parameter == null) {
			return true;
		}
		
		if (ActivityStatus.valueOf(parameter.getValue()) == ActivityStatus.STARTED) {
			return true;
		}
		
		return false;
	}

	/**
	 * Does the actually setting up of the desired internal event notification.
	 * 
	 * @param clonedEvent - the event to schedule
	 * @param configKey - the retrieval key to get the local version of the scheduling configuration data
	 * @param timer - the timer to schedule the event on
	 * 
	 * @return the actual value retrieved as the schedule key
	 */
	private long startPolling(final InternalEvent clonedEvent, final ConfigurationParameterKey configKey, final InternalEventTimer timer) {
		long pollingInterval = configKey.defaultLongValue();
		
		/*
		 * Get the amount of time that this process should sleep between polling sessions from the
		 * configuration, falling back to the key's default.
		 */
		final ConfigurationParameter pollIntervalConfigParameter = getConfiguration().get(configKey);		
		
		if (pollIntervalConfigParameter != null) {
			pollingInterval = pollIntervalConfigParameter.getLongValue();
		}
		
		/*
		 * Schedule the event at a fixed interval.
		 */
		timer.schedule(clonedEvent, pollingInterval, pollingInterval);
		
		return pollingInterval;
	}
	
	private void startMessagingServer() {
        try {
            final HealthMonitor healthMonitor = (HealthMonitor) NodeBeanFactory.getInstance().getBean(ComponentType.HEALTH_MONITOR.springBeanName());
	    	final NodeMessageBus messageBus = (NodeMessageBus) NodeBeanFactory.getInstance().getBean("");
	    	
	    	messageBus.setNodeId(getNodeModel().getId());
	    	messageBus.setHealthMonitor(healthMonitor);
	    	messageBus.setComponentMethodCaller(getComponentInvocationInterceptor());
	    	
	    	/*
	    	 * Start the message bus before message processing is started (see below).
	    	 */
	    	messageBus.start();
    		
    		/*
    		 * Start processing messages for the NodeManager.
    		 */
    		getNodeComponentContext().getMessageBus().startMessageProcessing(this);	    	
    	}
    	catch (final Exception e) {
            logError(LogMessages.MESSAGING_SERVER_STARTUP_FAILED, getNodeModel().getURL());
            shutdownNode(1);
        }
	}
	
	private void stopMessagingServer(final long timeout) {
		try {
			getNodeComponentContext().getMessageBus().stop(timeout);
		}
	    catch (final Exception e) {
	    	/*
	    	 * The message bus may already be stopped.
	    	 */
	    }
	}
	
	private void addConfiguredComponentsToRuntime(final Collection<NodeComponentModel> components) {
    	for (final Iterator<NodeComponentModel> iterator = components.iterator(); iterator.hasNext(); ) {
        	final NodeComponentModel model = iterator.next();
        	
        	if (model.getType().equals(ComponentType.NODE_MANAGER)
        	   || getRuntimeComponentModel().containsKey(model.getId())) {
        		continue;
        	}
        	
        	model.setNode(getNodeModel());
        	final NodeComponent newComponent = addComponentToRuntime(model);        	        
        	if (newComponent == null) {
        		continue; // not added: its message processing did not start
        	}
        	final NodeComponentModel newComponentModel = newComponent.getNodeComponentModel();
        	getRuntimeComponentModel().put(newComponentModel.getId(), newComponent);
        }
	}
	
	private void removeDeletedComponentsFromRuntime(final Collection<NodeComponentModel> components) {
	    for (final Iterator<NodeComponent> iterator = getRuntimeComponentModel().values().iterator(); iterator.hasNext();) {
            final NodeComponent component = iterator.next();
            
            /*
             * See if the node component is still in the node manager's
             * node model components.
             */
            boolean componentIsStillInModel = false;
            for (final Iterator<NodeComponentModel> modelIterator = components.iterator(); modelIterator.hasNext();) {
                final NodeComponentModel model = modelIterator.next();
                
                if (component.getNodeComponentModel().getId() == model.getId()) {
                    componentIsStillInModel = true;
                    break; 
                }
            }
            
            if (!componentIsStillInModel) {
                removeComponentFromRuntime(component);
                /*
                 * Remove only those components which are no longer in the model.
                 */
                iterator.remove();
            }
        }
	}
	
	private NodeComponent addComponentToRuntime(final NodeComponentModel componentModel) {
		final NodeComponent newComponent = getLocalComponent(componentModel.getType());
    	
    	newComponent.setNodeComponentModel(componentModel);
    	removeComponentFromRuntime(newComponent);

        /*
         * Start processing messages for the component.
         */
        try {
            getNodeComponentContext().getMessageBus().startMessageProcessing(newComponent);
        }
        catch (final Exception e) {
            logError(LogMessages.FAILED_ADD_NEW_COMPONENT, e);
            /*
             * Without message processing the component cannot be added.
             */
            return null;
        }
        
    	final Configuration configParameters = getNodeConfigurator().registerForConfigurationActivity(newComponent, componentModel.getType());
		if (shouldComponentStart(configParameters)) {
			newComponent.start();
		}
    	
        newComponent.updateConfiguration(configParameters);        		
		
		return newComponent;
	}
	
	private void removeComponentFromRuntime(final NodeComponent component) {
        try {
            getNodeComponentContext().getMessageBus().stopMessageProcessing(component, SHUTDOWN_TIMEOUT);
        }
        catch (final Exception e) {
            logError(LogMessages.FAILED_REMOVE_COMPONENT, e);
        }
		getNodeConfigurator().deregisterForConfigurationActivity(component);
	}
	
	private NodeComponent getLocalComponent(final ComponentType type) {
		return (NodeComponent) NodeBeanFactory.getInstance().getBean(type.springBeanName());
	}
	
	// Setters and getters
	
	public InternalEventTimer getHeartBeatTimer() {
		return this.heartBeatTimer;
	}

	public void setHeartBeatTimer(InternalEventTimer heartBeatTimer) {
		this.heartBeatTimer = heartBeatTimer;
	}

	public InternalEventTimer getFailoverTimer() {
		return this.failoverTimer;
	}

	public void setFailoverTimer(InternalEventTimer failoverTimer) {
		this.failoverTimer = failoverTimer;
	}

	public InternalEventTimer getInternalEventTimer() {
		return this.internalEventTimer;
	}

	public void setInternalEventTimer(InternalEventTimer internalEventTimer) {
		this.internalEventTimer = internalEventTimer;
	}

	public NodeConfigurator getNodeConfigurator() {
		return this.nodeConfigurator;
	}

	public void setNodeConfigurator(final NodeConfigurator nodeConfigurator) {
		this.nodeConfigurator = nodeConfigurator;
	}

	public NodeService getNodeService() {
		return this.nodeService;
	}

	public void setNodeService(final NodeService nodeService) {
		this.nodeService = nodeService;
	}

	/**
     * @return Returns the keepAliveInterval.
     */
    private long getKeepAliveInterval() {
        return this.keepAliveInterval;
    }

    /**
     * @param keepAliveInterval The keepAliveInterval to set.
     */
    private void setKeepAliveInterval(final long keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

	public NodeLogManager getNodeLogManager() {
		return this.nodeLogManager;
	}

	public void setNodeLogManager(final NodeLogManager nodeLogManager) {
		this.nodeLogManager = nodeLogManager;
	}
	
	/**
	 * @return Returns the nodeComponentService.
	 */
	public NodeComponentService getNodeComponentService() {
		return this.nodeComponentService;
	}

	/**
	 * @param nodeComponentService The nodeComponentService to set.
	 */
	public void setNodeComponentService(final NodeComponentService nodeComponentService) {
		this.nodeComponentService = nodeComponentService;
	}

	/**
	 * @return Returns the nodeModel.
	 */
	public Node getNodeModel() {
		return this.nodeModel;
	}

	/**
	 * @param nodeModel The nodeModel to set.
	 */
	public void setNodeModel(final Node nodeModel) {
		this.nodeModel = nodeModel;
	}

	/**
	 * @return Returns the runtimeComponentModel.
	 */
	private Map<Long, NodeComponent> getRuntimeComponentModel() {
		return this.runtimeComponentModel;
	}

	public TelviRoDataSource getTelviRoDataSource() {
		return this.telviRoDataSource;
	}

	public void setTelviRoDataSource(final TelviRoDataSource telviRoDataSource) {
		this.telviRoDataSource = telviRoDataSource;
	}
	
	public PersistentSchedulerManager getSchedulerManager() {
		return this.schedulerManager;
	}

	public void setSchedulerManager(final PersistentSchedulerManager schedulerManager) {
		this.schedulerManager = schedulerManager;
	}
	
	public TriggerFilter getTriggerFilter() {
		return this.triggerFilter;
	}

	public void setTriggerFilter(final TriggerFilter triggerFilter) {
		this.triggerFilter = triggerFilter;
	}
	
	public ContactSessionService getContactSessionService() {
	    return this.contactSessionService;
	}
	
	public void setContactSessionService(final ContactSessionService contactSessionService) {
	    this.contactSessionService = contactSessionService;
	}
	
	public void onCheckSessionEvent() {
	    final Date beginning = new Date(new Date().getTime() - getContactSessionExpiryPeriod());
	    getContactSessionService().deleteExpiredContactSessions(beginning);
	}

    public long getContactSessionExpiryPeriod() {
        return contactSessionExpiryPeriod;
    }

    public void setContactSessionExpiryPeriod(final long contactSessionExpiryPeriod) {
        this.contactSessionExpiryPeriod = contactSessionExpiryPeriod;
    }

    public LicenseService getLicenseService() {
        return this.licenseService;
    }

    public void setLicenseService(final LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public MethodCaller getComponentInvocationInterceptor() {
        return this.componentInvocationInterceptor;
    }

    public void setComponentInvocationInterceptor(final MethodCaller componentInvocationInterceptor) {
        this.componentInvocationInterceptor = componentInvocationInterceptor;
    }

    public AuditService getAuditService() {
        return this.auditService;
    }

    public void setAuditService(final AuditService auditService) {
        this.auditService = auditService;
    }
    
    public int getUnpostedMessageBatchSize() {
        return this.unpostedMessageBatchSize;
    }

    public void setUnpostedMessageBatchSize(final int unpostedMessageBatchSize) {
        this.unpostedMessageBatchSize = unpostedMessageBatchSize;
    }
    
    /**
	 * @return Returns the failedNode.
	 */
	private List<Node> getFailedNode() {
		return failedNode;
	}

    public long getKeepAliveScalingFactor() {
		return keepAliveScalingFactor;
	}

	public void setKeepAliveScalingFactor(long keepAliveScalingFactor) {
		this.keepAliveScalingFactor = keepAliveScalingFactor;
	}

	public EventService getEventService() {
		return eventService;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}
	
	public boolean isLogHibernateStatistics() {
		return logHibernateStatistics;
	}

	public void setLogHibernateStatistics(boolean logHibernateStatistics) {
		this.logHibernateStatistics = logHibernateStatistics;
	}

	public HibernateStatisticsLogger getHibernateStatisticsLogger() {
		return hibernateStatisticsLogger;
	}

	public void setHibernateStatisticsLogger(HibernateStatisticsLogger hibernateStatisticsLogger) {
		this.hibernateStatisticsLogger = hibernateStatisticsLogger;
	}

	public NodeService getReservedNodeService() {
		return reservedNodeService;
	}

	public void setReservedNodeService(NodeService nodeService) {
		this.reservedNodeService = nodeService;
	}
	
	public double getDefaultQueueThreshold() {
		return this.defaultQueueThreshold;
	}

	public void setDefaultQueueThreshold(double defaultQueueThreshold) {
		this.defaultQueueThreshold = defaultQueueThreshold;
	}

	public int getMessageServerReceiverThreadPoolSize() {
		return this.messageServerReceiverThreadPoolSize;
	}

	public void setMessageServerReceiverThreadPoolSize(final int messageServerReceiverThreadPoolSize) {
		this.messageServerReceiverThreadPoolSize = messageServerReceiverThreadPoolSize;
	}

	public int getMessageServerReceiverMaxThreadPoolSize() {
		return this.messageServerReceiverMaxThreadPoolSize;
	}

	public void setMessageServerReceiverMaxThreadPoolSize(final int messageServerReceiverMaxThreadPoolSize) {
		this.messageServerReceiverMaxThreadPoolSize = messageServerReceiverMaxThreadPoolSize;
	}

	public long getAdoptOrphansTimeout() {
		return (this.adoptOrphansTimeout > 0) ? this.adoptOrphansTimeout : NodeManager.ADOPT_ORPHANED_EVENT_TIMEOUT;
	}

	public void setAdoptOrphansTimeout(final long adoptOrphansTimeout) {
		this.adoptOrphansTimeout = adoptOrphansTimeout;
	}
	
	private boolean shouldRunScheduler() {
		if (!isRunQuartzSchedulerOnApplicationNodeOnly()) {
			return true;
		}
		
		if (isRunQuartzSchedulerOnApplicationNodeOnly() &&
			getNodeModel().getType() == NodeType.APPLICATION_SERVER) {
			return true;
		}
		
		return false;
	}
	
	private Properties loadPropertiesFromClasspath() {
	    final Properties props = new Properties();
        InputStream propertiesStream = null;
        
        try {
            Enumeration<URL> resources = getClass().getClassLoader().getResources("");
            while (resources.hasMoreElements()) {
                final URL u = resources.nextElement();
                
                if (u.toString().contains("")) {
                    propertiesStream = u.openStream();
                    break;
                }
            }
                
            if (propertiesStream != null) {
                props.load(propertiesStream);
            }
        }
        catch (final Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	        if (propertiesStream != null) {
	            try {
	                propertiesStream.close();
	            }
	            catch (final IOException e) {
                    // Nothing more to do.
                }
	        }
	    }
        return props;
	}

    private void setTelviRoVersion(final String telviRoVersion) {
        this.telviRoVersion = telviRoVersion;
    }

    public boolean isRunQuartzSchedulerOnApplicationNodeOnly() {
        return runQuartzSchedulerOnApplicationNodeOnly;
    }

    public void setRunQuartzSchedulerOnApplicationNodeOnly(final boolean runQuartzSchedulerOnApplicationNodeOnly) {
        this.runQuartzSchedulerOnApplicationNodeOnly = runQuartzSchedulerOnApplicationNodeOnly;
    }

}
