/*
 * Command-line installer that prepares the database for one node. It registers recurring Quartz
 * jobs and adjusts company quotas through the license service. When node name, URL and type system
 * properties are given, it also inserts or refreshes the node with its components and default
 * configuration, then writes the node id into node.properties under the install root. main fixes
 * the order: extractProperties fills static fields, a Hibernate session is opened and bound to the
 * thread, and each step is flushed before the next. DAOs, the node service and the scheduler
 * manager are looked up lazily from one Spring application context per instance.
 */
package com.mitebex.apex.install;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.quartz.SchedulerManager;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.dao.NodeDAO;
import com.mitebex.apex.exceptions.TelviRoException;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.config.PhoneLine;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;
import com.mitebex.apex.model.location.DeploymentStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.model.location.NotificationServerNodeImpl;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.network.InetSupport;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * main creates a single instance and calls its public steps in turn; instance methods read the
 * static fields that extractProperties and main have set.
 */
public class InstallerServiceImpl extends TelviRoObject implements InstallerService
{
	/**
	 * Static settings copied from system properties by extractProperties; they are shared by every
	 * instance and must be set before any instance method runs.
	 */
	private static String installPath;
	private static String nodeName;
	private static String nodeURL;
	private static String nodeType;
	private static String smtpSender;
	private static String smtpHost;
	private static String smtpPort;
	private static String smtpRecipient;
	private static String executable;
	private static String target;
	/**
	 * Set by main just before insertDefaultNode; it decides whether a phone device engine
	 * component and its phone configuration are created.
	 */
	private static boolean installPhoneEngine;
	
	/**
	 * Suffixes for device engine component names, joined to the node name with a space, e.g. node
	 * "N1" gives "N1 SNPP DEVICE ENGINE".
	 */
	private static final String VDEVICE_ENGINE_NAME = "VDEVICE DEVICE ENGINE";
	private static final String WCTP_ENGINE_NAME    = "WCTP DEVICE ENGINE";
	private static final String SNPP_ENGINE_NAME    = "SNPP DEVICE ENGINE";	
	private static final String PHONE_ENGINE_NAME   = "PHONE DEVICE ENGINE";	
	
	private static final String DE_MAXIMUM_OUTBOUND_JOBS 	  	  			= "1";
	private static final String PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE			= "Callin";
	private static final String PHONE_DEFAULT_INITIAL_COUNTRY 	  	  		= "1206";
	/**
	 * Same text as VIRTUAL_PHONE_CLASS_NAME, so the node's default line class names the class that
	 * getDefaultConfiguration stores.
	 */
	private static final String PHONE_DEFAULT_PHONE_LINE_CLASS				= "Virtual Phone Class";	
	private static final String PHONE_DEFAULT_INITIAL_LANGUAGE				= "1";
	private static final String PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT			= "callin";
	private static final String PHONE_USE_VIRTUAL_PHONE						= "true";
	
	//Virtual Phone Class properties
	private static final String VIRTUAL_PHONE_CLASS_NAME 					= "Virtual Phone Class";
	private static final String VIRTUAL_PHONE_CLASS_DESCRIPTION				= "Phone class used for device engines running in virtual phone mode.";
	private static final String VIRTUAL_PHONE_CLASS_COUNTRY_CODE			= "US";
	private static final String VIRTUAL_PHONE_CLASS_AREA_CODE				= "000";
	private static final String VIRTUAL_PHONE_CLASS_LOCAL					= "n";
	private static final String VIRTUAL_PHONE_CLASS_LONG					= "n";
	private static final String VIRTUAL_PHONE_CLASS_INTERNATIONAL			= "n";

	//Virtual Phone Line properties
	private static final boolean VIRTUAL_PHONE_LINE_CALLOUT					= true;
	private static final int 	 VIRTUAL_PHONE_LINE_LINENUMBER				= 1;
	private static final int 	 VIRTUAL_PHONE_LINE_ANSWER_ON_RING			= 1;
	private static final String  VIRTUAL_PHONE_LINE_CONTACT_SCRIPT			= "callin";
	private static final String  VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE			= "Callin";
	private static final String  VIRTUAL_PHONE_LINE_INITIAL_COUNTRY 		= "1206";
	private static final String  VIRTUAL_PHONE_LINE_INITIAL_LANGUAGE 		= "1";
	
	/**
	 * Node id from the ape.node.id property, or 0 when that property is missing or not a number;
	 * main overwrites it with the id returned by insertDefaultNode.
	 */
	private static long nodeId;
	private static boolean removeNode;

	/**
	 * Spring context and beans cached by the lazy getters below; each stays null until its getter
	 * is first called.
	 */
	private ApplicationContext context;
	private NodeDAO nodeDAO;
	private NodeService nodeService;
	private NodeComponentDAO nodeComponentDAO;
	private ConfigurationDAO configurationDAO;
	private SchedulerManager persistentSchedulerManager;

	public static final String SPRING_CONFIG_FILE = "resources/spring/integration/applicationContext.xml";

	/**
	 * Returns the default spring application context.
	 * 
	 * @return the default spring application context
	 */
	public ApplicationContext getApplicationContext()
	{
		// The context is built once per instance on first use, and every bean getter goes through
		// here, so all beans come from the same context.
		if (this.context == null)
		{
			this.context = new ClassPathXmlApplicationContext(SPRING_CONFIG_FILE);
		}

		return context;
	}
	
	/**
	 * Builds a new PhoneClass on each call from the virtual phone class constants; it is
	 * serialized to XML and stored as configuration when the phone engine is installed.
	 */
	private static PhoneClass getDefaultVirtualPhoneClass()
	{
		PhoneClass virtualPhoneClass = new PhoneClass();
		
		virtualPhoneClass.setName(VIRTUAL_PHONE_CLASS_NAME);
		virtualPhoneClass.setDescription(VIRTUAL_PHONE_CLASS_DESCRIPTION);
		virtualPhoneClass.setCountryCode(VIRTUAL_PHONE_CLASS_COUNTRY_CODE);
		virtualPhoneClass.setAreaCode(VIRTUAL_PHONE_CLASS_AREA_CODE);
		virtualPhoneClass.setLocalDialingMethod(VIRTUAL_PHONE_CLASS_LOCAL);
		virtualPhoneClass.setLongDistanceDialingMethod(VIRTUAL_PHONE_CLASS_LONG);
		virtualPhoneClass.setInternationalDialingMethod(VIRTUAL_PHONE_CLASS_INTERNATIONAL);				
		
		return virtualPhoneClass;
	}
	
	/**
	 * Builds the default virtual phone line; it refers to its class by name only, through the name
	 * of a freshly built default class.
	 */
	private static PhoneLine getDefaultVirtualPhoneLine()
	{
		PhoneLine virtualPhoneLine = new PhoneLine();
		
		virtualPhoneLine.setCalloutLine(VIRTUAL_PHONE_LINE_CALLOUT);
		virtualPhoneLine.setLineNumber(VIRTUAL_PHONE_LINE_LINENUMBER);
		virtualPhoneLine.setAnswerOnRing(VIRTUAL_PHONE_LINE_ANSWER_ON_RING);
		virtualPhoneLine.setCallinContactScript(VIRTUAL_PHONE_LINE_CONTACT_SCRIPT);
		virtualPhoneLine.setCallinScriptPackage(VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE);
		virtualPhoneLine.setInitialCountry(VIRTUAL_PHONE_LINE_INITIAL_COUNTRY);
		virtualPhoneLine.setInitialLanguage(VIRTUAL_PHONE_LINE_INITIAL_LANGUAGE);
		// Links the line to the class by name, so the two XML descriptions stored in
		// getDefaultConfiguration match each other.
		virtualPhoneLine.setPhoneLineClass(getDefaultVirtualPhoneClass().getName());
				
		return virtualPhoneLine;
	}
	
	/**
	 * Builds a new, unsaved node from the static properties: the concrete class follows nodeType,
	 * and the state is active, stopped and deployed.
	 */
	private Node getDefaultNode()
	{
		Node node;
		// NodeType.valueOf throws IllegalArgumentException for an unknown name; main catches it
		// and ends in the usage message.
		if (NodeType.valueOf(nodeType) == NodeType.APPLICATION_SERVER)
		{
			node = new ApplicationServerNodeImpl();
		}
		else
		{
			node = new NotificationServerNodeImpl();
		}
		node.setId(nodeId);
		node.setName(nodeName);
		node.setStatus(Status.ACTIVE);
		node.setActivityStatus(ActivityStatus.STOPPED);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		// Components are created with a reference to this node, so the type check in
		// getDefaultNodeComponents sees the instance chosen above.
		node.setComponents(getDefaultNodeComponents(node));
		node.setURL(nodeURL);
		try
		{
			// Host name and IP come from the local machine. If the local host cannot be resolved,
			// the error is logged and the node keeps no host values instead of failing the
			// install.
			InetAddress localhost = InetAddress.getLocalHost();
			node.setHostName(localhost.getHostName());
			String ipAddress = InetSupport.getLocalHostIP(localhost.getHostAddress());
			node.setHostIP(ipAddress);
		}
		catch (UnknownHostException exception)
		{
			getLogger().error(exception.toString(), exception);
		}

		return node;
	}


	/**
	 * Loads the node with the static nodeId through the node service and resets its state, URL and
	 * host for a reinstall. It returns null when there is no such node, which makes
	 * insertDefaultNode build a new one.
	 */
	private Node getExistingNode()
	{
		Node node = getNodeService().getNodeById(nodeId);
		
		if (node == null)
		{
			return node;
		}

		// Same state as a new node in getDefaultNode, so a reinstalled node starts out active,
		// stopped and deployed.
		node.setStatus(Status.ACTIVE);
		node.setActivityStatus(ActivityStatus.STOPPED);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		node.setURL(nodeURL);
		try
		{
			InetAddress localhost = InetAddress.getLocalHost();
			node.setHostName(localhost.getHostName());
			String ipAddress = InetSupport.getLocalHostIP(localhost.getHostAddress());
			node.setHostIP(ipAddress);
		}
		catch (UnknownHostException exception)
		{
			getLogger().error(exception.toString(), exception);
		}

		return node;
	}

	/**
	 * Builds six job/trigger pairs and passes each to the persistent scheduler manager. Every job
	 * carries its bean name in its data map, does not request recovery, and skips missed firings.
	 */
	public void populateScheduleIfNecessary()
	{
		// The try covers all six pairs, so an exception stops the rest from being scheduled; it is
		// printed and main goes on to the next step.
		try
        {
	        // Add/Update Job & Trigger for processing expired data
			JobType expiryJob = SchedulableAPEJobs.PROCESS_EXPIRED_DATA;
			JobDetail dataArchiveJob = new JobDetail(expiryJob.getName(), expiryJob.getGroup(), expiryJob
			        .getJobClass());
			// requestsRecovery false means Quartz does not re-run this job after a scheduler crash
			// in mid-run.
			dataArchiveJob.setRequestsRecovery(false);
			dataArchiveJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), expiryJob.getBeanName().toString());
			
			// setup default values for job data map
			long oneWeekInMillis = 604800000L;
			// 604800000 ms is 7 × 24 × 3600 × 1000, one week; three weeks is 1814400000 ms.
			long threeWeeksInMillis = oneWeekInMillis * 3L;
			long sevenDaysInMillis = 604800000L;
			
			// These periods are stored as long values in the job data map, which the expiry job
			// can read when it runs.
			dataArchiveJob.getJobDataMap().put(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString(), oneWeekInMillis);
			dataArchiveJob.getJobDataMap().put(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString(), threeWeeksInMillis);
			dataArchiveJob.getJobDataMap().put(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString(),
			        sevenDaysInMillis);
			dataArchiveJob.getJobDataMap().put(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString(),
					JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.defaultLongValue());
			
			
			// Expired data processing triggers daily at 23:15
			String cronExpression = "0 15 23 ? * *"; 
			CronTrigger dataArchiveTrigger = new CronTrigger("DeleteExpiredProcessesTrigger", expiryJob.getGroup(),
			        cronExpression);
			dataArchiveTrigger.setJobName(expiryJob.getName());
			dataArchiveTrigger.setJobGroup(expiryJob.getGroup());
			// With MISFIRE_INSTRUCTION_DO_NOTHING, firings missed while the scheduler was down are
			// dropped and the trigger waits for its next scheduled time.
			dataArchiveTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			// The trigger gets the job's data map, so the bean name and retention periods are also
			// in the trigger's data.
			dataArchiveTrigger.setJobDataMap(dataArchiveJob.getJobDataMap());
			getPersistentSchedulerManager().scheduleNewJob(dataArchiveJob, dataArchiveTrigger);
			
			
			// Check for Healthy Service Providers
			CronTrigger checkServiceProvidersTrigger = null;
			JobType cspJob = SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS;
			JobDetail checkServiceProvidersJob = new JobDetail(cspJob.getName(), cspJob.getGroup(), cspJob.getJobClass());
			checkServiceProvidersJob.setRequestsRecovery(false);
			checkServiceProvidersJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), cspJob.getBeanName().toString());
			// "0 * * * * ?" fires at second 0 of every minute; the next two jobs use the same
			// schedule.
			checkServiceProvidersTrigger = new CronTrigger("CheckServiceProvidersTrigger", cspJob.getGroup(), "0 * * * * ?");
			checkServiceProvidersTrigger.setJobName(cspJob.getName());
			checkServiceProvidersTrigger.setJobGroup(cspJob.getGroup());
			checkServiceProvidersTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			checkServiceProvidersTrigger.setJobDataMap(checkServiceProvidersJob.getJobDataMap());
	        
			getPersistentSchedulerManager().scheduleNewJob(checkServiceProvidersJob, checkServiceProvidersTrigger);
	        
	        //  Check for Active Integration Services
			JobType cisJob = SchedulableAPEJobs.CHECK_INTEGRATION_SERVICES;
			JobDetail checkIntegrationServicesJob = new JobDetail(cisJob.getName(), cisJob.getGroup(), cisJob.getJobClass());
			checkIntegrationServicesJob.setRequestsRecovery(false);
			checkIntegrationServicesJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), cisJob.getBeanName().toString());
			
			CronTrigger checkIntegrationServicesTrigger = new CronTrigger("CheckIntegrationServicesTrigger", cisJob.getGroup(), "0 * * * * ?");
			checkIntegrationServicesTrigger.setJobName(cisJob.getName());
			checkIntegrationServicesTrigger.setJobGroup(cisJob.getGroup());
			checkIntegrationServicesTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			checkIntegrationServicesTrigger.setJobDataMap(checkIntegrationServicesJob.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(checkIntegrationServicesJob, checkIntegrationServicesTrigger);
			
			// Add/Update Job & Trigger for deleting expired simple response choices
			JobType desrcJob = SchedulableAPEJobs.DELETE_EXPIRED_SIMPLE_RESPONSE_CHOICES;
			JobDetail desrcJobDetail = new JobDetail(desrcJob.getName(), desrcJob.getGroup(), desrcJob.getJobClass());
			desrcJobDetail.setRequestsRecovery(false);
			desrcJobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), desrcJob.getBeanName().toString());
			CronTrigger desrcJobTrigger = new CronTrigger("DeleteExpiredSimpleResponseChoicesJobTrigger", desrcJob.getGroup(), "0 * * * * ?");
			desrcJobTrigger.setJobName(desrcJob.getName());
			desrcJobTrigger.setJobGroup(desrcJob.getGroup());
			desrcJobTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			desrcJobTrigger.setJobDataMap(desrcJobDetail.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(desrcJobDetail, desrcJobTrigger);
			
			//Rotate calendar based rosters
			JobType cbrJob = SchedulableAPEJobs.CALENDAR_BASED_ROTATION;
			JobDetail calendarBasedRotationJob = new JobDetail(cbrJob.getName(), cbrJob.getGroup(), cbrJob.getJobClass());
			calendarBasedRotationJob.setRequestsRecovery(false);
			calendarBasedRotationJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), cbrJob.getBeanName().toString());
			
			CronTrigger calendarBasedRotationJobTrigger = new CronTrigger("CalendarBasedRotationJobTrigger", cbrJob.getGroup(), "30 */5 * * * ?");
			calendarBasedRotationJobTrigger.setJobName(cbrJob.getName());
			calendarBasedRotationJobTrigger.setJobGroup(cbrJob.getGroup());
			calendarBasedRotationJobTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			calendarBasedRotationJobTrigger.setJobDataMap(calendarBasedRotationJob.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(calendarBasedRotationJob, calendarBasedRotationJobTrigger);			
	        
	     // Add/Update Job & Trigger for deleting expired URL aliases
			JobType deuaJobType = SchedulableAPEJobs.DELETE_EXPIRED_URL_ALIASES;
			JobDetail deleteExpiredURLAliasesJob = new JobDetail(deuaJobType.getName(), deuaJobType.getGroup(), deuaJobType.getJobClass());
			deleteExpiredURLAliasesJob.setRequestsRecovery(false);
			deleteExpiredURLAliasesJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), deuaJobType.getBeanName().toString());
			CronTrigger deleteExpiredURLAliasesJobTrigger = new CronTrigger("DeleteExpiredURLAliasesJobTrigger", deuaJobType.getGroup(), "* 0/30 * * * ?");
			deleteExpiredURLAliasesJobTrigger.setJobName(deuaJobType.getName());
			deleteExpiredURLAliasesJobTrigger.setJobGroup(deuaJobType.getGroup());
			deleteExpiredURLAliasesJobTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			deleteExpiredURLAliasesJobTrigger.setJobDataMap(deleteExpiredURLAliasesJob.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(deleteExpiredURLAliasesJob, deleteExpiredURLAliasesJobTrigger);  		
			
        }
        catch (Exception exception)
        {
        	exception.printStackTrace();
        }
	}

	/*
	 * Build the set of node components default to each ApplicationServerNode
	 * ProcessBroker, NotificationResolutionEngine, ServiceBroker,
	 * NotificationDispatcher, HealthMonitor & NodeManager components.
	 */
	private Set<NodeComponentModel> getDefaultNodeComponents(Node node)
	{
		// For an application server node, five broker, resolution, response, dispatcher and
		// service components come first. Every node then gets health monitor, node manager, audit
		// writer, resource broker and the VDEVICE, SNPP and WCTP engines. The phone engine is
		// added when installPhoneEngine is set.
		Set<NodeComponentModel> components = new HashSet<NodeComponentModel>();

		if (node.getType() == NodeType.APPLICATION_SERVER)
		{
			components.add(createComponent(node, ComponentType.PROCESS_BROKER));
			components.add(createComponent(node, ComponentType.NOTIFICATION_RESOLUTION_ENGINE));
			components.add(createComponent(node, ComponentType.NOTIFICATION_RSP_PROCESSOR));
			components.add(createComponent(node, ComponentType.NOTIFICATION_DISPATCHER));
			components.add(createComponent(node, ComponentType.SERVICE_BROKER));
		}
		components.add(createComponent(node, ComponentType.HEALTH_MONITOR));
		components.add(createComponent(node, ComponentType.NODE_MANAGER));
		components.add(createComponent(node, ComponentType.AUDIT_WRITER));
		// Device engines are named after the node so their names tell nodes apart; other
		// components use their type name.
		components.add(createComponent(node, ComponentType.VDEVICE_DEVICE_ENGINE, nodeName + " " + VDEVICE_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.RESOURCE_BROKER));
		components.add(createComponent(node, ComponentType.SNPP_DEVICE_ENGINE ,nodeName + " " + SNPP_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.WCTP_DEVICE_ENGINE, nodeName + " " + WCTP_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.RESOURCE_BROKER));
		
		if (installPhoneEngine)
		{
			components.add(createComponent(node, ComponentType.PHONE_DEVICE_ENGINE, nodeName + " " + PHONE_ENGINE_NAME));
		}
		
		return components;
	}

	/*
	 * Creates a NodeComponentModel with the specified ComponentType and the
	 * name value defaults to the ComponentType string.
	 */
	private NodeComponentModel createComponent(Node node, ComponentType type)
	{
		// Default name is the type's toString, e.g. the component for HEALTH_MONITOR gets that
		// enum's string as its name.
		return createComponent(node, type, type.toString());
	}

	/*
	 * Creates a NodeComponentModel with the specified ComponentType and name.
	 */
	private NodeComponentModel createComponent(Node node, ComponentType type, String nodeName)
	{
		// New components start stopped and point back at their node, so they must be saved after
		// the node.
		NodeComponentModel component = new NodeComponentModelImpl();
		component.setName(nodeName);
		component.setType(type);
		component.setNode(node);
		component.setActivityStatus(ActivityStatus.STOPPED);

		return component;
	}
	
	/*
	 * Build the set of default configuration parameters for a new node.
	 */
	@SuppressWarnings("unchecked")
	private List<QualifiedConfigurationParameter> getDefaultConfiguration(Node node)
	{
		// Reads the node's own id, not the static nodeId, and reads all stored configuration once
		// so global and class parameters can reuse existing rows.
		long nodeId = node.getId();
		List<QualifiedConfigurationParameter> defaultConfiguration = new ArrayList<QualifiedConfigurationParameter>();
		QualifiedConfigurationParameterMap allConfigurations = getConfigurationDAO().getAllConfiguration();

		// Health Monitor Global Configuration
		if (propertySet(smtpSender))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(allConfigurations
					, ConfigurationParameterKey.HM_MAIL_SENDER
					, ComponentType.HEALTH_MONITOR
					, smtpSender));
		}
		if (propertySet(smtpHost))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(allConfigurations
					, ConfigurationParameterKey.HM_MAIL_HOST
					, ComponentType.HEALTH_MONITOR
					, smtpHost));
		}
		if (propertySet(smtpPort))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(allConfigurations
					, ConfigurationParameterKey.HM_MAIL_PORT
					, ComponentType.HEALTH_MONITOR
					, smtpPort));
		}
		if (propertySet(smtpRecipient))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(allConfigurations
					, ConfigurationParameterKey.HM_MAIL_RECIPIENT
					, ComponentType.HEALTH_MONITOR
					, smtpRecipient));
		}
		if (propertySet(target))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(allConfigurations
					, ConfigurationParameterKey.HM_NOTIFICATION_TARGET
					, ComponentType.HEALTH_MONITOR
					, target));
		}

		// Health Monitor Node Configuration
		if (propertySet(executable))
		{
			// The executable is node-scoped: it carries this node's id and is always a new
			// parameter.
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.HM_EXECUTABLE
					, nodeId
					, ComponentType.HEALTH_MONITOR
			        , executable));
		}
		
		// All phone defaults are node-scoped to the phone device engine, except the phone class
		// description, which goes through addValueToNodeParameter.
		if (installPhoneEngine)
		{
			//Default Phone Node Parameters
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE));
			
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , PHONE_DEFAULT_INITIAL_COUNTRY));
			
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , PHONE_DEFAULT_PHONE_LINE_CLASS));
			
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , DE_MAXIMUM_OUTBOUND_JOBS));
			
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , PHONE_DEFAULT_INITIAL_LANGUAGE));
			
			//Default Virtual Phone Line
			XStream xstream = new XStream();
			String phone_line_xml_description = xstream.toXML(getDefaultVirtualPhoneLine());
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , phone_line_xml_description));
			
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT));
			
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE
					, nodeId
					, ComponentType.PHONE_DEVICE_ENGINE
			        , PHONE_USE_VIRTUAL_PHONE));
			
			//Default Virtual Phone Class
			String phone_class_xml_description = xstream.toXML(getDefaultVirtualPhoneClass());
			// The phone class list is kept as one parameter with many values, so this call merges
			// the virtual class into any list already stored.
			defaultConfiguration.add(addValueToNodeParameter(nodeId
					, allConfigurations
					, ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION
					, phone_class_xml_description));		
		}
		
		// Logging Manager Node Configuration
		Iterator<?> componentIt = node.getComponents().iterator();
		// One LM_LOG_TO_FILE parameter set to "false" for each component, keyed by its component
		// type; the components must be set on the node first.
		while (componentIt.hasNext())
		{
			NodeComponentModel component = (NodeComponentModel) componentIt.next();
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.LM_LOG_TO_FILE
					, nodeId
					, component.getType()
					, "false"));
		}

		return defaultConfiguration;
	}

	private NodeService getNodeService()
	{
		if (nodeService == null)
		{
			// The node service bean here is the license-enforced one, so saving a node through it
			// may raise the license exception that main turns into exit code 2.
			nodeService = (NodeService) getApplicationContext().getBean("licenseEnforcedNodeService");
		}

		return nodeService;
	}

	private NodeDAO getNodeDAO()
	{
		if (nodeDAO == null)
		{
			nodeDAO = (NodeDAO) getApplicationContext().getBean("nodeDAO");
		}

		return nodeDAO;
	}

	private NodeComponentDAO getNodeComponentDAO()
	{
		if (nodeComponentDAO == null)
		{
			nodeComponentDAO = (NodeComponentDAO) getApplicationContext().getBean("nodeComponentDAO");
		}

		return nodeComponentDAO;
	}

	public ConfigurationDAO getConfigurationDAO()
	{
		if (configurationDAO == null)
		{
			configurationDAO = (ConfigurationDAO) getApplicationContext().getBean("configurationDAO");
		}

		return configurationDAO;
	}

	public SchedulerManager getPersistentSchedulerManager()
	{
		if (persistentSchedulerManager == null)
		{
			persistentSchedulerManager = (SchedulerManager) getApplicationContext().getBean(
			        "tranPersistentSchedulerManager");
		}

		return persistentSchedulerManager;
	}

	public List<Node> getNodes()
	{
		return getNodeDAO().getAllNodes();
	}

	/**
	 * When the node exists, it is refreshed and its stored log and script log directory parameters
	 * are deleted. Otherwise a default node is built and saved, then its components, then its
	 * default configuration. It returns the node's id as held after saving.
	 */
	public long insertDefaultNode()
	{
		Node node = getExistingNode();
		if (node == null)
		{
			node = getDefaultNode();

			// The node is saved before its components and configuration, since those refer to it.
			getNodeService().saveOrUpdate(node);

			for (NodeComponentModel component : node.getComponents())
			{
				getNodeComponentDAO().saveOrUpdate(component);
			}

			// Configuration is built after the node is saved because it reads the node's id and
			// its component set.
			for (QualifiedConfigurationParameter parameter : getDefaultConfiguration(node))
			{
				getConfigurationDAO().saveOrUpdate(parameter);
			}
		}
		else
		{
			// A reinstalled node keeps its components and other configuration; only the two log
			// directory parameters are removed.
			getNodeService().saveOrUpdate(node);
			for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> config : getConfigurationDAO()
			        .getAllNodeConfiguration(node.getId()).entrySet())
			{
				if (config.getKey().getParameterKey().equals(ConfigurationParameterKey.LM_LOG_DIRECTORY)
				        || config.getKey().getParameterKey().equals(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY))
				{
					getConfigurationDAO().delete(config.getValue());
				}
			}
		}
		return node.getId();
	}

	public void uninstallNode()
	{
		// Uses the static nodeId. When removeNode is set the node row is removed; otherwise it is
		// kept and marked NOT_DEPLOYED.
		Node node = getNodeDAO().getNodeById(nodeId);

		if (removeNode)
		{
			// XXX do we need to check whether the node is not running etc
			getNodeDAO().removeNode(node);
		}
		else
		{
			node.setDeploymentStatus(DeploymentStatus.NOT_DEPLOYED);
			getNodeDAO().saveOrUpdate(node);
		}
	}

	public void markNodeAsDeployed()
	{
		// Looks up the node by the static nodeId and sets it back to DEPLOYED.
		Node node = getNodeDAO().getNodeById(nodeId);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		getNodeDAO().saveOrUpdate(node);
	}

	/**
	 * Exit codes: 0 on success, 2 on a license violation, and 1 after the usage message for any
	 * other error, including a missing node.properties file.
	 */
	public static void main(String[] args)
	{
		Session session = null;
		try
		{
			// The properties must be read first, because every later step reads the static fields.
			extractProperties();

			InstallerService installerService = new InstallerServiceImpl();
			ApplicationContext context = installerService.getApplicationContext();
			SessionFactory sessionFactory = (SessionFactory) context.getBean("sessionFactory");
			session = sessionFactory.openSession();
            // Binding a SessionHolder to the thread lets Spring's Hibernate support in the DAOs
            // use this one session instead of opening their own.
            TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
            
			installerService.populateScheduleIfNecessary();
			// Each flush writes pending changes to the database before the next step reads it.
			session.flush();

			installerService.adjustCompanyQuotas();
			session.flush();
			
			// set to true if node properties available and type is valid
			boolean installNode = true;
			// The node step runs only when name, URL and type are all non-empty. An unknown type
			// name makes valueOf throw rather than return null, which leads to the usage exit.
			if (!propertySet(nodeName) || !propertySet(nodeURL) || !propertySet(nodeType) || NodeType.valueOf(nodeType) == null)
			{
				installNode = false;
			}

			if (installNode)
			{	
				// Any non-empty value of ape.node.phone.install, including "false", turns the
				// phone engine on.
				if (!propertySet(System.getProperty("ape.node.phone.install")))
				{
					installPhoneEngine = false; 
				}
				else
				{
					installPhoneEngine = true;
				}
				
				long newNodeId = installerService.insertDefaultNode();
				session.flush();

				// Keeps the static id in step with the stored node after insertion.
				nodeId = newNodeId;
				
				// store the node-id in the node.properties file
				String bootstrapFile = installPath + "/node/assets/config/node.properties";
				// node.properties must already exist under the install root; if it is missing, the
				// exception leads to the usage message and exit code 1.
				File testBootstrap = new File(bootstrapFile);
				if (!testBootstrap.exists())
				{
					throw new TelviRoException(bootstrapFile + " not found.");
				}

				// The file is read and written through the cipher's loadProperties and
				// storeProperties, so NODE_ID is added and every other entry is kept as loaded.
				UniversalTripleDES cipher = new UniversalTripleDES();
				cipher.initialize();
				Properties bootstrapProperties = cipher.loadProperties(bootstrapFile);
				bootstrapProperties.setProperty("NODE_ID", String.valueOf(newNodeId));
				cipher.storeProperties(bootstrapProperties, bootstrapFile);
			}

			System.exit(0);
		}
		catch (TelviRoLicenseViolatedException licenseError)
		{
			licenseError.printStackTrace(System.err);
			System.exit(2); // Special exit code for license violation.
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace(System.err);
			printUsageAndExit();
		}
		finally
		{
			if (session != null) 
			{
				session.close();
			}
		}
	}

	/**
	 * Copies system properties into the static fields. Missing properties leave nulls, which
	 * propertySet treats as unset.
	 */
	public static void extractProperties()
	{

		installPath = System.getProperty("ape.install.root.path");

		try
		{
			// Long.valueOf throws on a null or non-numeric value, so a missing or bad ape.node.id
			// becomes 0.
			nodeId = Long.valueOf(System.getProperty("ape.node.id"));
		}
		catch (Exception ignore)
		{
			nodeId = 0;
		}
		nodeName = System.getProperty("ape.node.name");
		nodeURL = System.getProperty("ape.node.url");
		nodeType = System.getProperty("ape.node.type");
		smtpSender = System.getProperty("ape.node.hm.smtp.sender");
		smtpHost = System.getProperty("ape.node.hm.smtp.host");
		smtpPort = System.getProperty("ape.node.hm.smtp.port");
		smtpRecipient = System.getProperty("ape.node.hm.smtp.recipient");
		executable = System.getProperty("ape.node.hm.exec");
		target = System.getProperty("ape.node.hm.target");
	}

	private static boolean propertySet(String property)
	{
		// True only for a non-null, non-empty string; a value of only spaces still counts as set.
		return (property != null && property.length() > 0);
	}

	private static void printUsageAndExit()
	{
		System.err.println("Usage: java [-Dproperty=value]* InstallerService [-install|-uninstall|-markDeployed|-populateSchedule]");
		System.err.println("Required properties for install: ape.install.root.path, ape.node.name, " +
								"ape.node.url and ape.node.type");
		System.err.println("Required properties for uninstall: ape.node.id, ape.node.remove (true|false)");
		System.err.println("Required properties for markDeployed: ape.node.id");
		// Exit status 1 marks a usage or general error for the calling script, as distinct from 2
		// for a license violation.
		System.exit(1);
	}
	
	/**
	 * Looks up the global key (no host, no node id) in the preloaded map. When found, it changes
	 * the value of the existing object so saveOrUpdate updates that row; otherwise it builds a new
	 * global parameter.
	 */
	private QualifiedConfigurationParameter createOrUpdateGlobalParameter(QualifiedConfigurationParameterMap allConfigurations,
			ConfigurationParameterKey configParamKey,
			ComponentType componentType,
			String paramValue)
	{
		QualifiedConfigurationParameter parameter;
		QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
		
		key.setComponentType(componentType);
		key.setHost(null);
		key.setNodeId(null);
		key.setParameterKey(configParamKey);
		
		if (allConfigurations.containsKey(key))
		{
			parameter = allConfigurations.get(key);
			parameter.setValue(paramValue);
		}
		else
		{
			parameter = new QualifiedConfigurationParameter(configParamKey, null, componentType, paramValue);
		}
		
		return parameter;
	}
	
	/**
	 * Merges a value into a multi-valued parameter stored with only its parameter key set.
	 */
	private QualifiedConfigurationParameter addValueToNodeParameter(Long nodeId,
			QualifiedConfigurationParameterMap allConfigurations,
			ConfigurationParameterKey configParamKey,
			String paramValue)
	{
		String val;
		QualifiedConfigurationParameter parameter;
		QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
		
		key.setComponentType(null);
		key.setHost(null);
		key.setNodeId(null);
		key.setParameterKey(configParamKey);
		
		// When found, only the first stored value is compared, ignoring case. If it differs, a new
		// node-scoped parameter is returned with all stored values plus the new one, e.g.
		// ["Office"] becomes ["Office", "Virtual Phone Class"]. If it matches or there are no
		// values, the stored parameter is returned unchanged.
		if (allConfigurations.containsKey(key))
		{
			parameter = allConfigurations.get(key);
			Iterator valueIterator = parameter.getValues().iterator();
			if (valueIterator.hasNext())
			{
				val = (String)valueIterator.next();
				if (!val.equalsIgnoreCase(paramValue))
				{
					//if the class is new add it to the list
					List<String>copiedValues = new ArrayList<String>(parameter.getValues());
					copiedValues.add(paramValue);
					QualifiedConfigurationParameter newParam = new QualifiedConfigurationParameter(configParamKey, nodeId, null, paramValue);
					newParam.setValues(copiedValues);
					return newParam;
				}
			}
		}
		else
		{
			// When nothing is stored yet, the new parameter has no node id or component type,
			// whatever nodeId was passed.
			parameter = new QualifiedConfigurationParameter(configParamKey, null, null, paramValue);
		}
		
		return parameter;
	}
	
	public void adjustCompanyQuotas()
	{
		// Runs in main's bound session before node install, so quota changes are flushed before
		// the node step.
		LicenseService licenseService = (LicenseService) getApplicationContext().getBean("licenseService");
		licenseService.adjustCompanyQuotas();
	}
}
