/*
 * Registers a server node in the database and seeds its scheduled jobs, organization quotas and
 * default configuration, run as a command-line program through main. main copies JVM system
 * properties into static fields, builds a Spring context through an instance and binds one
 * Hibernate session to the thread. It then calls populateScheduleIfNecessary and
 * adjustCompanyQuotas, and calls insertDefaultNode only when node name, URL and type are all
 * given. insertDefaultNode finds or builds the node and saves it; for a node with no prior id it
 * also saves default components and configuration parameters. The resulting id is written as
 * NODE_ID into node.properties under the install path.
 */
package com.mitebex.apex.install;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.dao.NodeDAO;
import com.mitebex.apex.exceptions.TelviRoException;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.QuotaType;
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
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.network.InetSupport;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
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
 * Static fields hold the install inputs that main reads from system properties, and instance
 * methods read them, so main must set them before getDefaultNode or getDefaultConfiguration runs.
 */
public class InstallerServiceImpl extends TelviRoObject implements InstallerService
{
	/** Installation Path */
    private static String installPath;

    /** Node name */
    private static String nodeName;

    /** Node URL and type */
    private static String nodeURL;
    /**
     * Must name a NodeType constant, since getDefaultNode passes it to NodeType.valueOf.
     */
    private static String nodeType;

    /** Health Monitor email */
    private static String smtpSender;
    /**
     * Stored as global health monitor parameters rather than per node, and each is written only
     * when non-empty.
     */
    private static String smtpHost;
    private static String smtpPort;
    private static String smtpRecipient;

    /** Health Monitor notification */
    private static String executable;
    /**
     * target is stored globally like the SMTP values, while executable is stored against this
     * node's id.
     */
    private static String target;

    /** Used to determine if the Phone Engine should be installed */
	private static boolean installPhoneEngine;

	/**
	 * Device engine component names are the node name, a space, then one of these; for example,
	 * node "alpha" gives "alpha WCTP DEVICE ENGINE".
	 */
	private static final String VDEVICE_ENGINE_NAME					= "VDEVICE DEVICE ENGINE";
	private static final String WCTP_ENGINE_NAME					= "WCTP DEVICE ENGINE";
	private static final String SNPP_ENGINE_NAME					= "SNPP DEVICE ENGINE";
	private static final String PHONE_ENGINE_NAME					= "PHONE DEVICE ENGINE";
	/**
	 * Applied only to the phone device engine in getDefaultConfiguration.
	 */
	private static final String DE_MAXIMUM_OUTBOUND_JOBS			= "1";
	private static final String PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE	= "Callin";
	private static final String PHONE_DEFAULT_INITIAL_COUNTRY		= "1206";
	/**
	 * Same text as VIRTUAL_PHONE_CLASS_NAME, so the default line class parameter names the class
	 * that is also stored as phone class XML.
	 */
	private static final String PHONE_DEFAULT_PHONE_LINE_CLASS		= "Virtual Phone Class";
	private static final String PHONE_DEFAULT_INITIAL_LANGUAGE		= "1";
	private static final String PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT	= "callin";
	private static final String PHONE_USE_VIRTUAL_PHONE				= "true";
	
	private static final String VIRTUAL_PHONE_CLASS_NAME			= "Virtual Phone Class";
	private static final String VIRTUAL_PHONE_CLASS_DESCRIPTION		= "Phone class used for device engines running in virtual phone mode.";
	private static final String VIRTUAL_PHONE_CLASS_COUNTRY_CODE	= "US";
	private static final String VIRTUAL_PHONE_CLASS_AREA_CODE		= "000";
	private static final String VIRTUAL_PHONE_CLASS_LOCAL			= "n";
	private static final String VIRTUAL_PHONE_CLASS_LONG			= "n";
	private static final String VIRTUAL_PHONE_CLASS_INTERNATIONAL	= "n";
	
	/**
	 * Virtual phone line defaults; the line built from them is serialized to XML and stored as the
	 * phone line description parameter.
	 */
	private static final boolean VIRTUAL_PHONE_LINE_CALLOUT			= true;
	private static final int VIRTUAL_PHONE_LINE_LINENUMBER			= 1;
	private static final int VIRTUAL_PHONE_LINE_ANSWER_ON_RING		= 1;
	private static final String VIRTUAL_PHONE_LINE_CONTACT_SCRIPT	= "callin";
	private static final String VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE	= "Callin";
	private static final String VIRTUAL_PHONE_LINE_INITIAL_COUNTRY	= "1206";
	private static final String VIRTUAL_PHONE_LINE_INITIAL_LANGUAGE	= "1";

	/**
	 * Builds a new PhoneClass on each call, so a caller can change the result without touching
	 * anyone else's.
	 */
	private static PhoneClass getDefaultVirtualPhoneClass()
	{
		PhoneClass virtualPhoneClass = new PhoneClass();
		virtualPhoneClass.setName( VIRTUAL_PHONE_CLASS_NAME );
		virtualPhoneClass.setDescription( VIRTUAL_PHONE_CLASS_DESCRIPTION );
		virtualPhoneClass.setCountryCode( VIRTUAL_PHONE_CLASS_COUNTRY_CODE );
		virtualPhoneClass.setAreaCode( VIRTUAL_PHONE_CLASS_AREA_CODE );
		virtualPhoneClass.setLocalDialingMethod( VIRTUAL_PHONE_CLASS_LOCAL );
		virtualPhoneClass.setLongDistanceDialingMethod( VIRTUAL_PHONE_CLASS_LONG );
		virtualPhoneClass.setInternationalDialingMethod( VIRTUAL_PHONE_CLASS_INTERNATIONAL );
		return virtualPhoneClass;
	}
	
	private static PhoneLine getDefaultVirtualPhoneLine()
	{
		PhoneLine virtualPhoneLine = new PhoneLine();
		virtualPhoneLine.setCalloutLine( VIRTUAL_PHONE_LINE_CALLOUT );
		virtualPhoneLine.setLineNumber( VIRTUAL_PHONE_LINE_LINENUMBER );
		virtualPhoneLine.setAnswerOnRing( VIRTUAL_PHONE_LINE_ANSWER_ON_RING );
		virtualPhoneLine.setCallinContactScript( VIRTUAL_PHONE_LINE_CONTACT_SCRIPT );
		virtualPhoneLine.setCallinScriptPackage( VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE );
		virtualPhoneLine.setInitialCountry( VIRTUAL_PHONE_LINE_INITIAL_COUNTRY );
		virtualPhoneLine.setInitialLanguage( VIRTUAL_PHONE_LINE_INITIAL_LANGUAGE );
		// Links the line to its class by name rather than by object, so the class has to be stored
		// separately under that same name.
		virtualPhoneLine.setPhoneLineClass( getDefaultVirtualPhoneClass().getName() );
		return virtualPhoneLine;
	}
	
	/**
	 * Read by uninstallNode and markNodeAsDeployed; main assigns it only after insertDefaultNode
	 * returns.
	 */
	private static long nodeId;
	/**
	 * Decides in uninstallNode between deleting the node row and flagging it NOT_DEPLOYED.
	 */
	private static boolean removeNode;
	/**
	 * Created on the first call to getApplicationContext and cached for this instance.
	 */
	private ApplicationContext context;
	private NodeDAO nodeDAO;
	private NodeService nodeService;
	private NodeComponentDAO nodeComponentDAO;
	private ConfigurationDAO configurationDAO;
	private PersistentSchedulerManager persistentSchedulerManager;

	/**
	 * Resolved against the classpath by ClassPathXmlApplicationContext.
	 */
	public static final String SPRING_CONFIG_FILE = "resources/spring/integration/applicationContext.xml";

	@Override
	public ApplicationContext getApplicationContext()
	{
		// Built once per instance and reused afterwards, so every bean lookup below goes through
		// one shared context.
		if (context == null)
		{
			context = new ClassPathXmlApplicationContext(SPRING_CONFIG_FILE);
		}
		return context;
	}

	private Node getDefaultNode()
	{
		// Starts from a new object chosen by type; any type other than APPLICATION_SERVER gives a
		// notification server node.
		Node node = NodeType.valueOf(nodeType) == NodeType.APPLICATION_SERVER
			? new ApplicationServerNodeImpl()
			: new NotificationServerNodeImpl();
		
		// Linear scan for a stored node with the same name. A match replaces the new object and
		// keeps its id, so insertDefaultNode then treats it as existing.
		for (Node tempNode : getNodeService().getAllNodes())
		{
			if (tempNode.getName().equals(nodeName))
			{
				node = tempNode;
				node.setType(NodeType.valueOf(nodeType));
				break;
			}
		}
		// New and reused nodes alike are reset to active, stopped and deployed, and each is given
		// a freshly built component set.
		node.setName(nodeName);
		node.setStatus(Status.ACTIVE);
		node.setActivityStatus(ActivityStatus.STOPPED);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		node.setComponents(getDefaultNodeComponents(node));
		node.setURL(nodeURL);

		try
		{
			// If the host lookup fails, host name and IP keep their previous values and the node
			// is still returned.
			InetAddress localhost = InetAddress.getLocalHost();
			node.setHostName(localhost.getHostName());
			String ipAddress = InetSupport.getLocalHostIP(localhost.getHostAddress());
			node.setHostIP(ipAddress);
		}
		catch (UnknownHostException uhe)
		{
			// Logged by the exception logging aspect
		}
		return node;
	}

	/**
	 * Registers five recurring jobs with the persistent scheduler. Each follows one pattern: a
	 * JobDetail carrying its bean name, plus a CronTrigger that shares the job's data map.
	 */
	public void populateScheduleIfNecessary()
	{
		try
		{
			JobType jobType = SchedulableAPEJobs.PROCESS_EXPIRED_DATA;
			JobDetail jobDetail = new JobDetail(jobType.getName(),
												jobType.getGroup(),
												jobType.getJobClass());
			// No recovery: a run cut off by a scheduler shutdown is not re-executed on restart.
			jobDetail.setRequestsRecovery(false);
			jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType.getBeanName().toString());
			// 604800000 ms is 7 × 24 × 3600 × 1000, one week; tripled it gives 1814400000 ms.
			long oneWeekInMillis = 604800000L;
			long threeWeeksInMillis = oneWeekInMillis * 3L;
			long sevenDaysInMillis = 604800000L;
			jobDetail.getJobDataMap().put(JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString(), oneWeekInMillis);
			jobDetail.getJobDataMap().put(JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString(), threeWeeksInMillis);
			jobDetail.getJobDataMap().put(JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString(), sevenDaysInMillis);
			// Unlike the three periods above, this value comes from the parameter's own default.
			jobDetail.getJobDataMap().put(JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString(),
										  JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD
										  				  .defaultLongValue());

			String triggerName = "DeleteExpiredProcessesTrigger";
			
			// Daily at 23:15
			CronTrigger cronTrigger = new CronTrigger(triggerName,
										jobType.getGroup(),
										"0 15 23 ? * *");
			cronTrigger.setJobName(jobType.getName());
			cronTrigger.setJobGroup(jobType.getGroup());
			// A missed fire is dropped and the trigger waits for its next scheduled time, so
			// downtime does not cause a burst of catch-up runs.
			cronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			// The trigger carries the same entries as the job, so the job finds them whichever map
			// it reads.
			cronTrigger.setJobDataMap(jobDetail.getJobDataMap());
			
			// Any exception here jumps to the catch below and skips every job still to be
			// scheduled.
			getPersistentSchedulerManager().scheduleNewJob(jobDetail, cronTrigger);
			
			JobType jobType1 = SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS;
			JobDetail jobDetail1 = new JobDetail(jobType1.getName(),
												jobType1.getGroup(),
												jobType1.getJobClass());
			jobDetail1.setRequestsRecovery(false);
			jobDetail1.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType1.getBeanName().toString());
			
			String triggerName1 = "CheckServiceProvidersTrigger";
			
			// Fires at second zero of every minute.
			CronTrigger cronTrigger1 = new CronTrigger(triggerName1,
										jobType1.getGroup(),
										"0 * * * * ?");
			cronTrigger1.setJobName(jobType1.getName());
			cronTrigger1.setJobGroup(jobType1.getGroup());
			cronTrigger1.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			cronTrigger1.setJobDataMap(jobDetail1.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(jobDetail1, cronTrigger1);
			
			JobType jobType2 = SchedulableAPEJobs.CHECK_INTEGRATION_SERVICES;
			JobDetail jobDetail2 = new JobDetail(jobType2.getName(),
												jobType2.getGroup(),
												jobType2.getJobClass());
			jobDetail2.setRequestsRecovery(false);
			jobDetail2.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType2.getBeanName().toString());
			
			String triggerName2 = "CheckIntegrationServicesTrigger";
			
			CronTrigger cronTrigger2 = new CronTrigger(triggerName2,
										jobType2.getGroup(),
										"0 * * * * ?");
			cronTrigger2.setJobName(jobType2.getName());
			cronTrigger2.setJobGroup(jobType2.getGroup());
			cronTrigger2.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			cronTrigger2.setJobDataMap(jobDetail2.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(jobDetail2, cronTrigger2);
			
			// Every 5 Minutes
			JobType jobType3 = SchedulableAPEJobs.CALENDAR_BASED_ROTATION;
			JobDetail jobDetail3 = new JobDetail(jobType3.getName(),
												jobType3.getGroup(),
												jobType3.getJobClass());
			jobDetail3.setRequestsRecovery(false);
			jobDetail3.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType3.getBeanName().toString());
			
			String triggerName3 = "CalendarBasedRotationJobTrigger";
			
			// Fires at second 30 of every fifth minute, for example 00:00:30 and then 00:05:30.
			CronTrigger cronTrigger3 = new CronTrigger(triggerName3,
										jobType3.getGroup(),
										"30 */5 * * * ?");
			cronTrigger3.setJobName(jobType3.getName());
			cronTrigger3.setJobGroup(jobType3.getGroup());
			cronTrigger3.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			cronTrigger3.setJobDataMap(jobDetail3.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(jobDetail3, cronTrigger3);
			
			// Every 30 minutes
			JobType jobType4 = SchedulableAPEJobs.DELETE_EXPIRED_URL_ALIASES;
			JobDetail jobDetail4 = new JobDetail(jobType4.getName(),
												jobType4.getGroup(),
												jobType4.getJobClass());
			jobDetail4.setRequestsRecovery(false);
			jobDetail4.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType4.getBeanName().toString());
			
			String triggerName4 = "DeleteExpiredURLAliasesJobTrigger";
			
			// Fires at minutes 0 and 30 of every hour.
			CronTrigger cronTrigger4 = new CronTrigger(triggerName4,
										jobType4.getGroup(),
										"0 0/30 * * * ?");
			cronTrigger4.setJobName(jobType4.getName());
			cronTrigger4.setJobGroup(jobType4.getGroup());
			cronTrigger4.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			cronTrigger4.setJobDataMap(jobDetail4.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(jobDetail4, cronTrigger4);
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, so main still goes on to the quotas and the node
			// install.
			e.printStackTrace();
		}
	}

	/**
	 * Application server nodes get six extra components. Every node gets the health monitor, node
	 * manager and resource broker, the VDEVICE, SNPP and WCTP engines, and the phone engine when
	 * installPhoneEngine is set.
	 */
	private Set<NodeComponentModel> getDefaultNodeComponents(Node node)
	{
		Set<NodeComponentModel> components = new HashSet<NodeComponentModel>();
		if (node.getType() == NodeType.APPLICATION_SERVER)
		{
			components.add(createComponent(node, ComponentType.HUB));
			components.add(createComponent(node, ComponentType.PROCESS_BROKER));
			components.add(createComponent(node, ComponentType.NOTIFICATION_RESOLUTION_ENGINE));
			components.add(createComponent(node, ComponentType.NOTIFICATION_RSP_PROCESSOR));
			components.add(createComponent(node, ComponentType.NOTIFICATION_DISPATCHER));
			components.add(createComponent(node, ComponentType.SERVICE_BROKER));
		}
		components.add(createComponent(node, ComponentType.HEALTH_MONITOR));
		components.add(createComponent(node, ComponentType.NODE_MANAGER));
		components.add(createComponent(node, ComponentType.VDEVICE_DEVICE_ENGINE, nodeName + " " + VDEVICE_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.RESOURCE_BROKER));
		components.add(createComponent(node, ComponentType.SNPP_DEVICE_ENGINE, nodeName + " " + SNPP_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.WCTP_DEVICE_ENGINE, nodeName + " " + WCTP_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.RESOURCE_BROKER));
		if (installPhoneEngine)
		{
			components.add(createComponent(node, ComponentType.PHONE_DEVICE_ENGINE, nodeName + " " + PHONE_ENGINE_NAME));
		}
		return components;
	}

	private NodeComponentModel createComponent(Node node, ComponentType type)
	{
		// Uses the type's string form as the component name.
		return this.createComponent(node, type, type.toString());
	}
	
	/**
	 * The third argument becomes the component name; inside this method it shadows the static
	 * nodeName field.
	 */
	private NodeComponentModel createComponent(Node node, ComponentType type, String nodeName)
	{
		NodeComponentModel component = new NodeComponentModelImpl();
		component.setName(nodeName);
		component.setType(type);
		component.setNode(node);
		// New components start stopped, matching the stopped state getDefaultNode gives the node.
		component.setActivityStatus(ActivityStatus.STOPPED);
		return component;
	}

	/**
	 * Expects a node that already has an id and components, which insertDefaultNode ensures by
	 * saving the node first.
	 */
	private List<QualifiedConfigurationParameter> getDefaultConfiguration(Node node)
	{
		long nodeId = node.getId();
		
		List<QualifiedConfigurationParameter> defaultConfiguration =
			new ArrayList<QualifiedConfigurationParameter>();
		
		// Loaded once so the global and node-parameter helpers can find rows already stored and
		// reuse them.
		QualifiedConfigurationParameterMap configMap =
			getConfigurationDAO().getAllConfiguration();
		
		// Each SMTP or target value is added only when non-empty; an existing global row is
		// updated in place rather than duplicated.
		if (propertySet(InstallerServiceImpl.smtpSender))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(configMap, ConfigurationParameterKey.HM_MAIL_SENDER, ComponentType.HEALTH_MONITOR, InstallerServiceImpl.smtpSender));
		}
		if (propertySet(InstallerServiceImpl.smtpHost))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(configMap, ConfigurationParameterKey.HM_MAIL_HOST, ComponentType.HEALTH_MONITOR, InstallerServiceImpl.smtpHost));
		}
		if (propertySet(InstallerServiceImpl.smtpPort))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(configMap, ConfigurationParameterKey.HM_MAIL_PORT, ComponentType.HEALTH_MONITOR, InstallerServiceImpl.smtpPort));
		}
		if (propertySet(InstallerServiceImpl.smtpRecipient))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(configMap, ConfigurationParameterKey.HM_MAIL_RECIPIENT, ComponentType.HEALTH_MONITOR, InstallerServiceImpl.smtpRecipient));
		}
		if (propertySet(InstallerServiceImpl.target))
		{
			defaultConfiguration.add(createOrUpdateGlobalParameter(configMap, ConfigurationParameterKey.HM_NOTIFICATION_TARGET, ComponentType.HEALTH_MONITOR, InstallerServiceImpl.target));
		}

		if (propertySet(InstallerServiceImpl.executable))
		{
			// The executable is per node, so it is created with this node's id instead of going
			// through the global helper.
			defaultConfiguration.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.HM_EXECUTABLE, nodeId, ComponentType.HEALTH_MONITOR, InstallerServiceImpl.executable));
		}
		
		if (InstallerServiceImpl.installPhoneEngine)
		{
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE,
					nodeId,
					ComponentType.PHONE_DEVICE_ENGINE,
					PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE));
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY,
					nodeId, 
					ComponentType.PHONE_DEVICE_ENGINE,
					PHONE_DEFAULT_INITIAL_COUNTRY));			
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS,
					nodeId, 
					ComponentType.PHONE_DEVICE_ENGINE,
					PHONE_DEFAULT_PHONE_LINE_CLASS));			
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS,
					nodeId, 
					ComponentType.PHONE_DEVICE_ENGINE,
					DE_MAXIMUM_OUTBOUND_JOBS));			
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE,
					nodeId, 
					ComponentType.PHONE_DEVICE_ENGINE,
					PHONE_DEFAULT_INITIAL_LANGUAGE));			
			
					// XStream turns the line and class beans into XML strings, which are stored as
					// plain parameter values.
					XStream xstream = new XStream();
			PhoneLine phoneLine = getDefaultVirtualPhoneLine();
			String phoneLineDescription = xstream.toXML(phoneLine);
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION,
					nodeId,
					ComponentType.PHONE_DEVICE_ENGINE,
					phoneLineDescription));
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT,
					nodeId, 
					ComponentType.PHONE_DEVICE_ENGINE,
					PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT));
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE,
					nodeId, 
					ComponentType.PHONE_DEVICE_ENGINE,
					PHONE_USE_VIRTUAL_PHONE));
			// The phone class goes into a shared parameter that holds a list of values; see
			// addValueToNodeParameter.
			PhoneClass phoneClass = getDefaultVirtualPhoneClass();
			String phoneClassDescription = xstream.toXML(phoneClass);
			defaultConfiguration.add(
				addValueToNodeParameter(nodeId, 
					configMap,
					ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION, 
					phoneClassDescription));
		}
		
		// Turn off logging to file for each component
		for (NodeComponentModel component : node.getComponents())
		{
			// Adds one entry per component on this node, keyed by its type, each setting file
			// logging to false.
			defaultConfiguration.add(
				new QualifiedConfigurationParameter(
					ConfigurationParameterKey.LM_LOG_TO_FILE,
					nodeId,
					component.getType(),
					"false"));
		}

		return defaultConfiguration;
	}
	
	/**
	 * Each getter below looks up its bean in the context only on the first call and reuses it
	 * afterwards.
	 */
	private NodeService getNodeService()
	{
		if (this.nodeService == null)
		{
			this.nodeService = (NodeService) this.getApplicationContext().getBean("licenseEnforcedNodeService");
		}
		return this.nodeService;
	}
	
	private NodeDAO getNodeDAO()
	{
		if (this.nodeDAO == null)
		{
			this.nodeDAO = (NodeDAO) this.getApplicationContext().getBean("nodeDAO");
		}
		return this.nodeDAO;
	}
	
	private NodeComponentDAO getNodeComponentDAO()
	{
		if (this.nodeComponentDAO == null)
		{
			this.nodeComponentDAO = (NodeComponentDAO) this.getApplicationContext().getBean("nodeComponentDAO");
		}
		return this.nodeComponentDAO;
	}
	
	public ConfigurationDAO getConfigurationDAO()
	{
		if (this.configurationDAO == null)
		{
			this.configurationDAO = (ConfigurationDAO) this.getApplicationContext().getBean("configurationDAO");
		}
		return this.configurationDAO;
	}
	
	public PersistentSchedulerManager getPersistentSchedulerManager()
	{
		if (persistentSchedulerManager == null)
		{
			persistentSchedulerManager = (PersistentSchedulerManager) this.getApplicationContext().getBean("persistentSchedulerManager");
		}
		return persistentSchedulerManager;
	}
	
	/**
	 * Reads straight from the DAO, not through the node service.
	 */
	public List<Node> getNodes()
	{
		return getNodeDAO().getAllNodes();
	}
	
	/**
	 * Returns the id of the saved node; a new node gets its id when it is saved.
	 */
	public long insertDefaultNode()
	{
		Node node = getDefaultNode();
		
		// An id above zero means getDefaultNode reused a stored node; a new node is expected to
		// carry zero or less at this point.
		Boolean existingNode = (node.getId() > 0);
		
		// Saving comes first because removeOldLogDirectoryEntries and the id returned below both
		// need the assigned id.
		getNodeService().saveOrUpdate(node);
		removeOldLogDirectoryEntries(node);

		// This branch writes components and default configuration only for new nodes, so rerunning
		// the install for an existing name does not add the defaults again.
		if (!existingNode)
		{
			for (NodeComponentModel component : node.getComponents())
			{
				getNodeComponentDAO().saveOrUpdate(component);
			}
			
			for (QualifiedConfigurationParameter configParameter : getDefaultConfiguration(node))
			{
				getConfigurationDAO().saveOrUpdate(configParameter);
			}
		}
		return node.getId();
	}

	/**
	 * Works on the static nodeId; with removeNode false the row is kept and only flagged
	 * NOT_DEPLOYED.
	 */
	public void uninstallNode()
	{
		Node node = getNodeDAO().getNodeById(nodeId);
		if (removeNode)
		{
			getNodeDAO().removeNode(node);
		}
		else
		{
			node.setDeploymentStatus(DeploymentStatus.NOT_DEPLOYED);
			getNodeDAO().saveOrUpdate(node);
		}
	}

	/**
	 * Deletes every stored LM_LOG_DIRECTORY and SCRIPT_LOG_DIRECTORY parameter for the node; it
	 * runs for new and reused nodes alike.
	 */
	public void removeOldLogDirectoryEntries(Node node)
	{
		QualifiedConfigurationParameterMap configMap = getConfigurationDAO().loadConfiguration(node.getId());
		for (Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> config : configMap.entrySet())
		{
			if (config.getKey().getParameterKey().equals(ConfigurationParameterKey.LM_LOG_DIRECTORY)
				|| config.getKey().getParameterKey().equals(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY))
			{
				getConfigurationDAO().delete(config.getValue());
			}
		}
	}

	/**
	 * Loads by the static nodeId, so that field must already hold the id of a stored node.
	 */
	public void markNodeAsDeployed()
	{
		Node node = getNodeDAO().getNodeById(nodeId);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		getNodeDAO().saveOrUpdate(node);
	}

	/**
	 * Exit codes are 0 after a full run, 2 after a license violation, and 1 through
	 * printUsageAndExit for any other failure.
	 */
	public static void main(String[] args)
	{
		Session session = null;
		
		try
		{
			// Every input comes from a -D system property; unset ones stay null, and propertySet
			// treats them as absent.
			installPath = System.getProperty("ape.install.root.path");
			nodeName = System.getProperty("ape.node.name");
			nodeURL = System.getProperty("ape.node.url");
			nodeType = System.getProperty("ape.node.type");
			smtpSender = System.getProperty("ape.node.hm.smtp.sender");
			smtpHost = System.getProperty("ape.node.hm.smtp.host");
			smtpPort = System.getProperty("ape.node.hm.smtp.port");
			smtpRecipient = System.getProperty("ape.node.hm.smtp.recipient");
			executable = System.getProperty("ape.node.hm.exec");
			target = System.getProperty("ape.node.hm.target");
			
			InstallerService installerService = new InstallerServiceImpl();
			ApplicationContext context = installerService.getApplicationContext();
			
			// Bind a Hibernate session to the session factory and
			// the current thread so that "open session in view"
			// for Hibernate will work properly.
			SessionFactory sessionFactory = (SessionFactory) context.getBean("sessionFactory");
			// Binding this session as a thread resource lets Spring's Hibernate support reuse it
			// for DAO calls on this thread instead of opening new sessions.
			session = sessionFactory.openSession();
			
			// Bind a thread-local hibernate session from the context
			TransactionSynchronizationManager
				.bindResource(sessionFactory, new SessionHolder(session));
			
			installerService.populateScheduleIfNecessary();
			// Each flush pushes pending changes to the database before the next step reads them.
			session.flush();
			
			// Adjust company quotas.
			installerService.adjustCompanyQuotas();
			session.flush();
			
			boolean installNode = true;
			
			// A node is installed only when name, URL and type are all non-empty; otherwise main
			// only schedules jobs and adjusts quotas.
			if (
				!propertySet(nodeName) || 
				!propertySet(nodeURL) || 
				!propertySet(nodeType) || 
				NodeType.valueOf(nodeType) == null)
				{
					installNode = false;
				}
			
			if (installNode)
			{
				// Determine whether to install the phone engine or not
				if ( propertySet(System.getProperty("ape.node.phone.install")) )
					installPhoneEngine = true;
				else
					installPhoneEngine = false;
					
				// Insert default node
				long newNodeId = installerService.insertDefaultNode();
				session.flush();
				// Stored in the static field for uninstallNode and markNodeAsDeployed during this
				// run.
				nodeId = newNodeId;
					
				// Write file...
				String bootstrapFile = installPath + "/node/assets/config/node.properties";
				File testBootstrap = new File(bootstrapFile);
				// A missing file raises TelviRoException, which the Throwable handler turns into
				// usage output and exit status 1; by then the node row is already saved.
				if (!testBootstrap.exists())
				{
					throw new TelviRoException(bootstrapFile + " not found.");
				}
				// The properties are read and written back through the cipher object, with NODE_ID
				// set to the new node's id.
				UniversalTripleDES cipher = new UniversalTripleDES();
				cipher.initialize();
				Properties bootstrapProperties = cipher.loadProperties(bootstrapFile);
				bootstrapProperties.setProperty("NODE_ID", String.valueOf(newNodeId));
				cipher.storeProperties(bootstrapProperties, bootstrapFile);
			}
			
			// Closed here because System.exit does not return, so the finally block is never
			// reached on success.
			session.close();
		    System.exit(0);		
		}
		catch (TelviRoLicenseViolatedException lve)
		{
			// Falls through to the finally block and then to the exit with status 2.
			lve.printStackTrace(System.err);
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			printUsageAndExit();
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
		}
		System.exit(2);
	}

	/**
	 * Whitespace counts as set; only null and the empty string count as absent.
	 */
	private static boolean propertySet(String property)
	{
		if (property != null && property.length() > 0)
		{
			return true;
		}
		return false;
	}

	private static void printUsageAndExit()
	{
		System.err.println("Usage: java [-Dproperty=value]* InstallerService [-install|-uninstall|-markDeployed|-populateSchedule]");
		System.err.println("Required properties for install: ape.install.root.path, ape.node.name, ape.node.url and ape.node.type");
		System.err.println("Required properties for uninstall: ape.node.id, ape.node.remove (true|false)");
		System.err.println("Required properties for markDeployed: ape.node.id");
		// Ends the JVM, so main's final exit call is never reached from the Throwable handler.
		System.exit(1);
	}
	
	/**
	 * Looks up the global row, with no host and no node id, for this key and component. An
	 * existing row is changed in place and returned; otherwise a new unsaved parameter is built,
	 * and the caller saves the result either way.
	 */
	private QualifiedConfigurationParameter createOrUpdateGlobalParameter(
			QualifiedConfigurationParameterMap configMap, ConfigurationParameterKey configParamKey,
			ComponentType componentType, String paramValue)
	{
		QualifiedConfigurationParameterKey parameterKey = new QualifiedConfigurationParameterKey();
		parameterKey.setComponentType(componentType);
		parameterKey.setHost(null);
		parameterKey.setNodeId(null);
		parameterKey.setParameterKey(configParamKey);
		
		// Check for existence
		QualifiedConfigurationParameter existingParam;
		if (configMap.containsKey(parameterKey))
		{
			// Update record
			existingParam = configMap.get(parameterKey);
			existingParam.setValue(paramValue);
		}
		else
		{
			// Create new record
			existingParam = new QualifiedConfigurationParameter(configParamKey, null, componentType, paramValue);
		}
		return existingParam;
	}
	
	private QualifiedConfigurationParameter addValueToNodeParameter(
			Long nodeId, 
			QualifiedConfigurationParameterMap configMap, 
			ConfigurationParameterKey configParamKey,
			String paramValue)
	{
		QualifiedConfigurationParameterKey parameterKey = new QualifiedConfigurationParameterKey();
		// The key has no component, host or node, so it matches the single shared row for this
		// parameter across all nodes.
		parameterKey.setComponentType(null);
		parameterKey.setHost(null);
		parameterKey.setNodeId(null);
		parameterKey.setParameterKey(configParamKey);
		
		// Check for existence
		QualifiedConfigurationParameter existingParam;
		// Matching ignores case: stored values ["A","B"] with paramValue "b" return the stored row
		// unchanged, while "C" returns a new parameter for nodeId holding ["A","B","C"].
		if (configMap.containsKey(parameterKey))
		{
			// Update record
			existingParam = configMap.get(parameterKey);
			// If this a Node Parameter, add value to list (if not already set)
			// Check if value is already in use
			for (String val : existingParam.getValues())
			{
				if (val.equalsIgnoreCase(paramValue))
				{
					// This value is already set
					return existingParam;
				}
			}
			
			// Copies the list so the stored parameter's own values stay unchanged.
			List<String> existingParamValues = new ArrayList<String>(existingParam.getValues());
			existingParamValues.add(paramValue);
			
			QualifiedConfigurationParameter newParam =
				new QualifiedConfigurationParameter(parameterKey.getParameterKey(), nodeId, null, paramValue);
			newParam.setValues(existingParamValues);
			return newParam;
		}
		else
		{
			// Create new record
			existingParam = new QualifiedConfigurationParameter(configParamKey, null, null, paramValue);
		}
		return existingParam;
	}

	/**
	 * Adds quota entries to the single organization from license limits; the method does nothing
	 * when more than one organization exists.
	 */
	@Override
	public void adjustCompanyQuotas()
	{
		OrganizationService orgService =
			(OrganizationService) this.getApplicationContext().getBean("organizationService");
		
		// Only do it if 1 or less organizations.
		if (orgService.getNumberOfOrganizations() > 1)
		{
			return;
		}
		
		LicenseService licenseService = (LicenseService) this.getApplicationContext().getBean("licenseService");

		// Get first organization.
		Organization firstOrg = (Organization) orgService.getAllOrganizations().first();
		
		Set<OrgQuota> orgQuotas = firstOrg.getOrgQuotas();
		
		License license = licenseService.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_GROUPS);
		// Each license-based quota falls back to 0 when no license of that kind is registered.
		orgQuotas.add(new OrgQuota(firstOrg, QuotaType.MAX_GROUPS.toString(), license == null ? 0 : license.getValue().intValue()));

		license = licenseService.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_USERS);
		// For example, a NUMBER_OF_USERS license with value 50 gives a MAX_USERS quota of 50.
		orgQuotas.add(new OrgQuota(firstOrg, QuotaType.MAX_USERS.toString(), license == null ? 0 : license.getValue().intValue()));
		
		license = licenseService.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
		orgQuotas.add(new OrgQuota(firstOrg, QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), license == null ? 0 : license.getValue().intValue()));
		
		// Voice line minimums are fixed at 0 rather than taken from a license.
		orgQuotas.add(new OrgQuota(firstOrg, QuotaType.MIN_VOICE_LINES_INBOUND.toString(), 0));
		
		orgQuotas.add(new OrgQuota(firstOrg, QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), 0));
		
		// Sets the same set back after adding to it, then saves the whole organization.
		firstOrg.setOrgQuotas(orgQuotas);
		
		orgService.saveOrUpdateOrganization(firstOrg);
	}
}
