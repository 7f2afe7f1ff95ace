/*
 * Installs or updates one node of the system from the command line, with main as the entry point.
 * main reads the node and health-monitor settings from system properties into static fields and
 * opens one Hibernate session bound to the thread. It then schedules the recurring Quartz jobs,
 * rewrites the single organization's quotas from the license, and, when the node name, URL and
 * type are all given, saves the node with its components and default configuration. Finally it
 * writes the new node id into a properties file under the install path. Beans come lazily from a
 * Spring context that each instance builds on first use.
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
 * Static settings are shared by every instance, so main must assign them before any instance
 * method reads them; instance fields only cache beans taken from the context.
 */
public class InstallerServiceImpl extends TelviRoObject implements InstallerService
{
	public final static String SPRING_CONFIG_FILE = "";
	
	private NodeDAO nodeDAO;
	private NodeService nodeService;
	private NodeComponentDAO nodeComponentDAO;

	private ConfigurationDAO configurationDAO;
	private PersistentSchedulerManager persistentSchedulerManager;
		
	/**
	 * Built on the first getApplicationContext call and kept for this instance's lifetime; every
	 * bean getter below goes through it.
	 */
	private ApplicationContext context;
	
	// node settings
	private static String nodeName;
	/**
	 * Must hold the exact name of a NodeType constant, because getDefaultNode and main pass it to
	 * NodeType.valueOf, which throws on any other text.
	 */
	private static String nodeType;
	private static String nodeURL;
	private static String installPath;
	/**
	 * Id of the node that uninstallNode and markNodeAsDeployed act on; main assigns it only after
	 * insertDefaultNode has returned.
	 */
	private static long nodeId;
	/**
	 * Chooses between deleting the node and only marking it NOT_DEPLOYED in uninstallNode.
	 */
	private static boolean removeNode;
	
	// node creation flags
	private static boolean installPhoneEngine;
	
	// SMTP attributes
	private static String smtpSender;
	private static String smtpHost;
	private static String smtpPort;
	private static String smtpRecipient;
	/**
	 * executable becomes a node-scoped health monitor parameter, while target and the SMTP values
	 * become global parameters shared by all nodes.
	 */
	private static String executable;
	private static String target;

	/**
	 * Engine suffixes; getDefaultNodeComponents prefixes each with the node name and a space to
	 * build a per-node component name.
	 */
	private static final String VDEVICE_ENGINE_NAME = decode("");
	private static final String WCTP_ENGINE_NAME = decode("");
	private static final String SNPP_ENGINE_NAME = decode("");
	private static final String PHONE_ENGINE_NAME = decode("");

	private static final String DE_MAXIMUM_OUTBOUND_JOBS = "";

	private static final String PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE = decode("");
	private static final String PHONE_DEFAULT_INITIAL_COUNTRY = decode("");
	private static final String PHONE_DEFAULT_PHONE_LINE_CLASS = decode("");
	private static final String PHONE_DEFAULT_INITIAL_LANGUAGE = "";
	private static final String PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT = decode("");

	private static final String PHONE_USE_VIRTUAL_PHONE = decode("");

	private static final String VIRTUAL_PHONE_CLASS_NAME = decode("");
	private static final String VIRTUAL_PHONE_CLASS_DESCRIPTION = decode("");
	private static final String VIRTUAL_PHONE_CLASS_COUNTRY_CODE = decode("");
	private static final String VIRTUAL_PHONE_CLASS_AREA_CODE = decode("");
	private static final String VIRTUAL_PHONE_CLASS_LOCAL = "";
	private static final String VIRTUAL_PHONE_CLASS_LONG = "";
	private static final String VIRTUAL_PHONE_CLASS_INTERNATIONAL = "";

	/**
	 * Values of the one default virtual phone line: a callout line numbered 1 that answers on the
	 * first ring.
	 */
	private static final boolean VIRTUAL_PHONE_LINE_CALLOUT = true;
	private static final int VIRTUAL_PHONE_LINE_LINENUMBER = 1;
	private static final int VIRTUAL_PHONE_LINE_ANSWER_ON_RING = 1;
	private static final String VIRTUAL_PHONE_LINE_CONTACT_SCRIPT = decode("");
	private static final String VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE = decode("");
	private static final String VIRTUAL_PHONE_LINE_INITIAL_COUNTRY = decode("");
	private static final String VIRTUAL_PHONE_LINE_INITIAL_LANGUAGE = "";

	// bean names, property keys, schedule settings and messages, decoded when the class is loaded
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Lazily creates the Spring context from SPRING_CONFIG_FILE; every later call, and every bean
	 * getter, reuses the same context instance.
	 */
	public ApplicationContext getApplicationContext()
	{
		if(context == null)
			context = new ClassPathXmlApplicationContext(SPRING_CONFIG_FILE);
		return context;
	}
	
	/**
	 * Builds a new PhoneClass on each call. Its name is also the line class of the default virtual
	 * phone line and the node's default phone line class parameter, so those three stay in step.
	 */
	private static PhoneClass getDefaultVirtualPhoneClass()
	{
		PhoneClass pClass = new PhoneClass();
		pClass.setName(VIRTUAL_PHONE_CLASS_NAME);
		pClass.setDescription(VIRTUAL_PHONE_CLASS_DESCRIPTION);
		pClass.setCountryCode(VIRTUAL_PHONE_CLASS_COUNTRY_CODE);
		pClass.setAreaCode(VIRTUAL_PHONE_CLASS_AREA_CODE);
		pClass.setLocalDialingMethod(VIRTUAL_PHONE_CLASS_LOCAL);
		pClass.setLongDistanceDialingMethod(VIRTUAL_PHONE_CLASS_LONG);
		pClass.setInternationalDialingMethod(VIRTUAL_PHONE_CLASS_INTERNATIONAL);
		return pClass;
	}
	
	/**
	 * Links the line to its class by name only, by calling getDefaultVirtualPhoneClass again
	 * rather than keeping an object reference.
	 */
	private static PhoneLine getDefaultVirtualPhoneLine()
	{
		PhoneLine phoneLine = new PhoneLine();
		phoneLine.setCalloutLine(VIRTUAL_PHONE_LINE_CALLOUT);
		phoneLine.setLineNumber(VIRTUAL_PHONE_LINE_LINENUMBER);
		phoneLine.setAnswerOnRing(VIRTUAL_PHONE_LINE_ANSWER_ON_RING);
		phoneLine.setCallinContactScript(VIRTUAL_PHONE_LINE_CONTACT_SCRIPT);
		phoneLine.setCallinScriptPackage(VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE);
		phoneLine.setInitialCountry(VIRTUAL_PHONE_LINE_INITIAL_COUNTRY);
		phoneLine.setInitialLanguage(VIRTUAL_PHONE_LINE_INITIAL_LANGUAGE);
		phoneLine.setPhoneLineClass(getDefaultVirtualPhoneClass().getName());
		
		return phoneLine;
	}
	
	/**
	 * Returns either an existing node with the same name, updated in place, or a fresh node of the
	 * requested type; insertDefaultNode tells the two apart by whether the id is already above
	 * zero.
	 */
	private Node getDefaultNode()
	{
		Node node = null;
		// Any type other than APPLICATION_SERVER falls to the notification server class.
		switch(NodeType.valueOf(nodeType)) {
			case APPLICATION_SERVER: 
				node = new ApplicationServerNodeImpl(); 
				break;
			default:
				node = new NotificationServerNodeImpl();
				break;
		}
		
		// ensure we're not attempting to create a node with the same name
		for(Node n : getNodeService().getAllNodes())
		{
			// A match replaces the fresh object, so the stored node keeps its id and is updated
			// instead of duplicated; its type is still forced to the requested one.
			if(n.getName().equals(nodeName))
			{
				node = n;
				node.setType(NodeType.valueOf(nodeType));
				break;
			}
		}

		// These fields are overwritten on both new and reused nodes, so a reinstall always leaves
		// the node active, stopped, deployed and at the given URL.
		node.setName(nodeName);
		node.setStatus(Status.ACTIVE);
		node.setActivityStatus(ActivityStatus.STOPPED);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);	
		// The type must be set before this call, because the component list depends on whether the
		// node is an application server.
		Set<NodeComponentModel> components = getDefaultNodeComponents(node);
		node.setComponents(components);
		node.setURL(nodeURL);
		
		try
		{
			// If the local host cannot be resolved, the node keeps whatever host name and IP it
			// had: none for a new node, the previous values for a reused one.
			InetAddress computer = InetAddress.getLocalHost();
			node.setHostName(computer.getHostName());
			node.setHostIP(InetSupport.getLocalHostIP(computer.getHostAddress()));
		}
		catch(UnknownHostException uhe)
		{
			// host name and address are left unset
		}	
				
		return node;
	}
		
	/**
	 * Registers five recurring jobs with the persistent scheduler. Each JobDetail takes its name,
	 * group and class from a SchedulableAPEJobs entry and carries its bean name in the job data
	 * map. Each CronTrigger is built from a trigger name and a cron expression taken from STRINGS.
	 * One try block covers all five, so an exception stops the remaining registrations, prints its
	 * stack trace and returns normally.
	 */
	@SuppressWarnings("deprecation")
	public void populateScheduleIfNecessary()
	{
		try
		{
			// =================================================================
			// Maintenance Job
			// =================================================================
			JobType processExpiredDataType = SchedulableAPEJobs.PROCESS_EXPIRED_DATA;
			// Uses the deprecated Quartz 1.x constructors, which is why deprecation warnings are
			// suppressed on this method.
			JobDetail processExpiredDataJobDetail =	new JobDetail(
					processExpiredDataType.getName(),
					processExpiredDataType.getGroup(),
					processExpiredDataType.getJobClass());
			// Without recovery, a run interrupted by a scheduler shutdown is not replayed when the
			// scheduler restarts.
			processExpiredDataJobDetail.setRequestsRecovery(false);
			processExpiredDataJobDetail.getJobDataMap().put(
					JobParameter.BEAN_NAME.toString(),
					processExpiredDataType.getBeanName().toString());
			
			// Worked values: 7 × 24 × 3600 × 1000 = 604,800,000 ms is one week, so the purge
			// period is 1,814,400,000 ms, which is 21 days.
			long archivePeriod = 604800000L; // archive after one week
			long purgePeriodPeriod = 3L * archivePeriod; // purge after 3X the archive period (3 weeks)
			long expiredCoveragesPeriod = 604800000L; // purge coverages after 1 week
			
			processExpiredDataJobDetail.getJobDataMap().put(
					JobParameter.ARCHIVE_RUNTIME_DATA_PERIOD.toString(),
					Long.valueOf(archivePeriod));
			processExpiredDataJobDetail.getJobDataMap().put(
					JobParameter.PURGE_ARCHIVE_DATA_PERIOD.toString(),
					Long.valueOf(purgePeriodPeriod));
			processExpiredDataJobDetail.getJobDataMap().put(
					JobParameter.EXPIRED_COVERAGES_RETENTION_PERIOD.toString(),
					Long.valueOf(expiredCoveragesPeriod));
			processExpiredDataJobDetail.getJobDataMap().put(
					JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.toString(),
					JobParameter.RECIPIENT_PERFORMANCE_RETENTION_PERIOD.defaultLongValue());
			
			// The CronTrigger(name, group, cronExpression) constructor parses the expression at
			// this point, so a malformed expression throws here and skips this job and every later
			// one.
			CronTrigger processExpiredDataTrigger = new CronTrigger(
					STRINGS[10],
					processExpiredDataType.getGroup(),
					STRINGS[9]);
			processExpiredDataTrigger.setJobName(processExpiredDataType.getName());
			processExpiredDataTrigger.setJobGroup(processExpiredDataType.getGroup());
			// When firings were missed, for example while the server was down, none are run late;
			// the trigger just waits for its next scheduled time.
			processExpiredDataTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			// The trigger shares the same JobDataMap object as the job, so the periods are
			// available from either one when the job runs.
			processExpiredDataTrigger.setJobDataMap(processExpiredDataJobDetail.getJobDataMap());
			
			// How an already registered job is handled is left to scheduleNewJob.
			getPersistentSchedulerManager().scheduleNewJob(processExpiredDataJobDetail, processExpiredDataTrigger);
			
			// =================================================================
			// Check Service Providers Job
			// =================================================================
			JobType checkServiceProvidersJobType = SchedulableAPEJobs.CHECK_SERVICE_PROVIDERS;
			JobDetail checkServiceProvidersJobDetail =	new JobDetail(
					checkServiceProvidersJobType.getName(),
					checkServiceProvidersJobType.getGroup(),
					checkServiceProvidersJobType.getJobClass());
			checkServiceProvidersJobDetail.setRequestsRecovery(false);
			checkServiceProvidersJobDetail.getJobDataMap().put(
					JobParameter.BEAN_NAME.toString(),
					checkServiceProvidersJobType.getBeanName().toString());
			
			// This job and the integration services check use the same cron expression,
			// STRINGS[6], but different trigger names.
			CronTrigger checkServiceProvidersTrigger = new CronTrigger(
					STRINGS[8],
					checkServiceProvidersJobType.getGroup(),
					STRINGS[6]);
			checkServiceProvidersTrigger.setJobName(checkServiceProvidersJobType.getName());
			checkServiceProvidersTrigger.setJobGroup(checkServiceProvidersJobType.getGroup());
			checkServiceProvidersTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			checkServiceProvidersTrigger.setJobDataMap(checkServiceProvidersJobDetail.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(checkServiceProvidersJobDetail, checkServiceProvidersTrigger);
			
			// =================================================================
			// Check Integration Services Job
			// =================================================================
			JobType checkIntegrationJobType = SchedulableAPEJobs.CHECK_INTEGRATION_SERVICES;
			JobDetail checkIntegrationJobDetail =	new JobDetail(
					checkIntegrationJobType.getName(),
					checkIntegrationJobType.getGroup(),
					checkIntegrationJobType.getJobClass());
			checkIntegrationJobDetail.setRequestsRecovery(false);
			checkIntegrationJobDetail.getJobDataMap().put(
					JobParameter.BEAN_NAME.toString(),
					checkIntegrationJobType.getBeanName().toString());
			
			CronTrigger checkIntegrationTrigger = new CronTrigger(
					STRINGS[13],
					checkIntegrationJobType.getGroup(),
					STRINGS[6]);
			checkIntegrationTrigger.setJobName(checkIntegrationJobType.getName());
			checkIntegrationTrigger.setJobGroup(checkIntegrationJobType.getGroup());
			checkIntegrationTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			checkIntegrationTrigger.setJobDataMap(checkIntegrationJobDetail.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(checkIntegrationJobDetail, checkIntegrationTrigger);
			
			// =================================================================
			// Calendar Based Rotation Job
			// =================================================================
			JobType calendarRotationJobType = SchedulableAPEJobs.CALENDAR_BASED_ROTATION;
			JobDetail calendarRotationJobDetail =	new JobDetail(
					calendarRotationJobType.getName(),
					calendarRotationJobType.getGroup(),
					calendarRotationJobType.getJobClass());
			calendarRotationJobDetail.setRequestsRecovery(false);
			calendarRotationJobDetail.getJobDataMap().put(
					JobParameter.BEAN_NAME.toString(),
					calendarRotationJobType.getBeanName().toString());
			
			CronTrigger calendarRotationTrigger = new CronTrigger(
					STRINGS[12],
					calendarRotationJobType.getGroup(),
					STRINGS[5]);
			calendarRotationTrigger.setJobName(calendarRotationJobType.getName());
			calendarRotationTrigger.setJobGroup(calendarRotationJobType.getGroup());
			calendarRotationTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			calendarRotationTrigger.setJobDataMap(calendarRotationJobDetail.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(calendarRotationJobDetail, calendarRotationTrigger);
			
			// =================================================================
			// Delete Expired URLs Job
			// =================================================================
			JobType deleteExpiredAliasesJobType = SchedulableAPEJobs.DELETE_EXPIRED_URL_ALIASES;
			JobDetail deleteExpiredAliasesJobDetail =	new JobDetail(
					deleteExpiredAliasesJobType.getName(),
					deleteExpiredAliasesJobType.getGroup(),
					deleteExpiredAliasesJobType.getJobClass());
			deleteExpiredAliasesJobDetail.setRequestsRecovery(false);
			deleteExpiredAliasesJobDetail.getJobDataMap().put(
					JobParameter.BEAN_NAME.toString(),
					deleteExpiredAliasesJobType.getBeanName().toString());
			
			CronTrigger deleteExpiredAliasesTrigger = new CronTrigger(
					STRINGS[11],
					deleteExpiredAliasesJobType.getGroup(),
					STRINGS[7]);
			deleteExpiredAliasesTrigger.setJobName(deleteExpiredAliasesJobType.getName());
			deleteExpiredAliasesTrigger.setJobGroup(deleteExpiredAliasesJobType.getGroup());
			deleteExpiredAliasesTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			deleteExpiredAliasesTrigger.setJobDataMap(deleteExpiredAliasesJobDetail.getJobDataMap());
			
			getPersistentSchedulerManager().scheduleNewJob(deleteExpiredAliasesJobDetail, deleteExpiredAliasesTrigger);
		}
		catch (Exception ex)
		{
			// Failures are only printed, so main goes on to flush the session and adjust quotas
			// even if no job was scheduled.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds a new, unsaved component for each role the node runs, all pointing back at the node
	 * and marked STOPPED. An application server gets six extra server components on top of the set
	 * every node receives.
	 */
	@SuppressWarnings("unused")
	private Set<NodeComponentModel> getDefaultNodeComponents(Node node)
	{
		Set<NodeComponentModel> components = new HashSet<NodeComponentModel>();
		
		// Compares with the type that getDefaultNode has just set, which may differ from the one
		// the reused node was stored with.
		if(node.getType() == NodeType.APPLICATION_SERVER) {
			components.add(createComponent(node, ComponentType.HUB));
			components.add(createComponent(node, ComponentType.PROCESS_BROKER));
			components.add(createComponent(node, ComponentType.NOTIFICATION_RESOLUTION_ENGINE));
			components.add(createComponent(node, ComponentType.NOTIFICATION_RSP_PROCESSOR));
			components.add(createComponent(node, ComponentType.NOTIFICATION_DISPATCHER));
			components.add(createComponent(node, ComponentType.SERVICE_BROKER));
		}
				
		// Every node type gets these components. The device engines get node-specific names, for
		// example a node named "alpha" gets "alpha " followed by the engine suffix.
		components.add(createComponent(node, ComponentType.HEALTH_MONITOR));
		components.add(createComponent(node, ComponentType.NODE_MANAGER));
		components.add(createComponent(node, ComponentType.VDEVICE_DEVICE_ENGINE, nodeName + " " + VDEVICE_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.RESOURCE_BROKER));
		components.add(createComponent(node, ComponentType.SNPP_DEVICE_ENGINE, nodeName + " " + SNPP_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.WCTP_DEVICE_ENGINE, nodeName + " " + WCTP_ENGINE_NAME));
		components.add(createComponent(node, ComponentType.RESOURCE_BROKER));

		// Set by main from a system property, so the phone engine is added only when that property
		// is non-empty.
		if ( installPhoneEngine ) {
			components.add(createComponent(node, ComponentType.PHONE_DEVICE_ENGINE, nodeName + " " + PHONE_ENGINE_NAME));
		} 
		
		return components;
	}
	
	/**
	 * Names the component after its type's string form, so two nodes with the same component type
	 * get the same component name.
	 */
	private NodeComponentModel createComponent(Node node, ComponentType componentType)
	{
		return createComponent(node, componentType, componentType.toString());
	}
	
	/**
	 * Returns a detached model; insertDefaultNode saves it only when the node is new.
	 */
	private NodeComponentModel createComponent(Node node, ComponentType componentType, String name)
	{
		NodeComponentModel nodeComponentModel = new NodeComponentModelImpl();
		nodeComponentModel.setName(name);
		nodeComponentModel.setType(componentType);
		nodeComponentModel.setNode(node);
		nodeComponentModel.setActivityStatus(ActivityStatus.STOPPED);
		
		return nodeComponentModel;
	}
	
	/**
	 * Collects the configuration rows for a node that has just been saved. The node must already
	 * have an id, because node-scoped parameters are keyed by it. SMTP and target settings go in
	 * as global rows, while phone and logging settings are scoped to this node.
	 */
	private List<QualifiedConfigurationParameter> getDefaultConfiguration(Node node)
	{
		// This local copy of the saved node's id hides the static nodeId field, which main has not
		// yet assigned at this point.
		long nodeId = node.getId();
		List<QualifiedConfigurationParameter> lcp = new ArrayList<QualifiedConfigurationParameter>();
		
		// The whole configuration is loaded once so that the global-parameter helpers can find and
		// reuse existing rows instead of creating duplicates.
		QualifiedConfigurationParameterMap allConfigurationParameters = getConfigurationDAO().getAllConfiguration();
		
		// load up the health monitor settings
		if(propertySet(smtpSender)) {
			// Only properties that were supplied are written, so an omitted SMTP setting leaves
			// any existing global value unchanged.
			lcp.add(createOrUpdateGlobalParameter(allConfigurationParameters, ConfigurationParameterKey.HM_MAIL_SENDER, ComponentType.HEALTH_MONITOR, smtpSender));
		}
		
		if(propertySet(smtpHost)) {
			lcp.add(createOrUpdateGlobalParameter(allConfigurationParameters, ConfigurationParameterKey.HM_MAIL_HOST, ComponentType.HEALTH_MONITOR, smtpHost));
		}
		
		if(propertySet(smtpPort)) {
			lcp.add(createOrUpdateGlobalParameter(allConfigurationParameters, ConfigurationParameterKey.HM_MAIL_PORT, ComponentType.HEALTH_MONITOR, smtpPort));
		}
		
		if(propertySet(smtpRecipient)) {
			lcp.add(createOrUpdateGlobalParameter(allConfigurationParameters, ConfigurationParameterKey.HM_MAIL_RECIPIENT, ComponentType.HEALTH_MONITOR, smtpRecipient));
		}
		
		if(propertySet(target)) {
			lcp.add(createOrUpdateGlobalParameter(allConfigurationParameters, ConfigurationParameterKey.HM_NOTIFICATION_TARGET, ComponentType.HEALTH_MONITOR, target));
		}
		
		if(propertySet(executable)) {
			// This one is a new node-scoped row rather than a global one, so each node can run its
			// own executable.
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.HM_EXECUTABLE, nodeId, ComponentType.HEALTH_MONITOR, executable));
		}
		
		// These defaults describe one virtual phone line. The line and its class are serialized
		// with XStream into XML text that is stored as a parameter value.
		if ( installPhoneEngine ) {
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE, nodeId, ComponentType.PHONE_DEVICE_ENGINE, VIRTUAL_PHONE_LINE_SCRIPT_PACKAGE));
			
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY, nodeId, ComponentType.PHONE_DEVICE_ENGINE, VIRTUAL_PHONE_LINE_INITIAL_COUNTRY));
			
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS, nodeId, ComponentType.PHONE_DEVICE_ENGINE, VIRTUAL_PHONE_CLASS_NAME));
			
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, nodeId, ComponentType.PHONE_DEVICE_ENGINE, DE_MAXIMUM_OUTBOUND_JOBS));
			
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE, nodeId, ComponentType.PHONE_DEVICE_ENGINE, PHONE_DEFAULT_INITIAL_LANGUAGE));
			
			// A single XStream instance serializes both the phone line and the phone class.
			XStream xStream = new XStream();
			String xmlPhoneLine = xStream.toXML(getDefaultVirtualPhoneLine());
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION, nodeId, ComponentType.PHONE_DEVICE_ENGINE, xmlPhoneLine));
			
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT, nodeId, ComponentType.PHONE_DEVICE_ENGINE, VIRTUAL_PHONE_LINE_CONTACT_SCRIPT));
			
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE, nodeId, ComponentType.PHONE_DEVICE_ENGINE, PHONE_USE_VIRTUAL_PHONE));
			
			String xmlVirtualPhoneClass = xStream.toXML(getDefaultVirtualPhoneClass());
			// The phone class XML is merged into a multi-valued list of classes instead of
			// replacing it; see addValueToNodeParameter.
			lcp.add(addValueToNodeParameter(nodeId, allConfigurationParameters, ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION, xmlVirtualPhoneClass));
		}

		// set the log-to-file parameter for every component
		for(NodeComponentModel ncm : node.getComponents())
		{
			// Every component on the node, including the phone engine when present, gets its own
			// row with the same value from STRINGS[35].
			lcp.add(new QualifiedConfigurationParameter(ConfigurationParameterKey.LM_LOG_TO_FILE, nodeId, ncm.getType(), STRINGS[35]));
		}
		
		return lcp;
	}
	
	/**
	 * The getters below share one pattern: look up the named bean on first use and cache it in a
	 * field, so each lookup happens at most once per instance.
	 */
	private NodeService getNodeService()
	{
		if(nodeService == null)
			nodeService = (NodeService) getApplicationContext().getBean(STRINGS[14]);
		return nodeService;
	}
	
	private NodeDAO getNodeDAO()
	{
		if(nodeDAO == null)
			nodeDAO = (NodeDAO) getApplicationContext().getBean(STRINGS[4]);
		
		return nodeDAO;
	}
	
	private NodeComponentDAO getNodeComponentDAO()
	{
		if(nodeComponentDAO == null)
			nodeComponentDAO = (NodeComponentDAO) getApplicationContext().getBean(STRINGS[17]);
		
		return nodeComponentDAO;
	}
	
	public ConfigurationDAO getConfigurationDAO()
	{
		if(configurationDAO == null)
			configurationDAO = (ConfigurationDAO) getApplicationContext().getBean(STRINGS[15]);
		
		return configurationDAO;
	}
	
	public PersistentSchedulerManager getPersistentSchedulerManager()
	{
		if(persistentSchedulerManager == null)
			persistentSchedulerManager = (PersistentSchedulerManager) getApplicationContext().getBean(STRINGS[16]);
		
		return persistentSchedulerManager;
	}
	
	// == PUBLIC INTERFACE ==============================================================
	
	public List<Node> getNodes()
	{
		// Delegates directly to the DAO without any filtering.
		return getNodeDAO().getAllNodes();
	}
		
	/**
	 * Saves the node and returns its id. Components and default configuration are written only the
	 * first time a node of this name is saved, while old log-directory rows are removed on every
	 * run.
	 */
	public long insertDefaultNode()
	{
		Node node = getDefaultNode();
		// Must be checked before saving, because saving a new node gives it an id above zero.
		boolean isExisting = node.getId() > 0;

		// The node has to be saved first, so that its id exists for the component rows and the
		// node-scoped parameters written next.
		getNodeService().saveOrUpdate(node);
		
		// Runs for both new and reused nodes, so stale log-directory settings never survive a
		// reinstall.
		removeOldLogDirectoryEntries(node);
		
		// on first insertion insert the components for that node
		if(!isExisting)
		{
			// On a reinstall these steps are skipped, so configuration a user changed on the
			// existing node is kept.
			for(NodeComponentModel ncm : node.getComponents())
				getNodeComponentDAO().saveOrUpdate(ncm);
			
			for(QualifiedConfigurationParameter qcp : getDefaultConfiguration(node))
				getConfigurationDAO().saveOrUpdate(qcp);
		}
		
		// This is the id that main writes into the properties file.
		return node.getId();
	}
	
	/**
	 * Reads the static nodeId and removeNode settings, so both must be set first; getNodeById runs
	 * before the branch and is used by both paths.
	 */
	public void uninstallNode()
	{
		Node node = getNodeDAO().getNodeById(nodeId);
		
		if(removeNode)
			getNodeDAO().removeNode(node);
		else
		{
			node.setDeploymentStatus(DeploymentStatus.NOT_DEPLOYED);
			getNodeDAO().saveOrUpdate(node);
		}
	}
	
	/**
	 * Remove LM_LOG_DIRECTORY and SCRIPT_LOG_DIRECTORY entries from the node's configuration.
	 * @param node
	 */
	public void removeOldLogDirectoryEntries(Node node)
	{
		// Only rows loaded for this node's id are checked, and each entry matching either key is
		// deleted through the DAO.
		for(Map.Entry<QualifiedConfigurationParameterKey, QualifiedConfigurationParameter> e : getConfigurationDAO().loadConfiguration(node.getId()).entrySet())
			if (e.getKey().getParameterKey().equals(ConfigurationParameterKey.LM_LOG_DIRECTORY)
				|| e.getKey().getParameterKey().equals(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY))
				getConfigurationDAO().delete(e.getValue());
	}
	
	/**
	 * Relies on the static nodeId, like uninstallNode.
	 */
	public void markNodeAsDeployed()
	{
		// this simply sets the status of the node to DEPLOYED to indicate 
		// the deployment process has completed successfully
		Node node = getNodeDAO().getNodeById(nodeId);
		node.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		
		getNodeDAO().saveOrUpdate(node);
	}
	
	/**
	 * Loads the Spring ApplicationContext and installs the node described by the installer
	 * system properties.
	 */
	public static void main(String[] argv)
	{
		// Declared outside the try so that the finally block can close it on error paths that do
		// not call System.exit.
		Session session = null;
		try
		{
			// Each System.getProperty call returns null when the property is absent; propertySet
			// later treats null and empty values the same way.
			installPath = System.getProperty(STRINGS[20]);
			nodeName = System.getProperty(STRINGS[21]);
			nodeURL = System.getProperty(STRINGS[24]);
			nodeType = System.getProperty(STRINGS[26]);			
			smtpSender = System.getProperty(STRINGS[30]);
			smtpHost = System.getProperty(STRINGS[27]);
			smtpPort = System.getProperty(STRINGS[32]);
			smtpRecipient = System.getProperty(STRINGS[25]);
			executable = System.getProperty(STRINGS[29]);
			target = System.getProperty(STRINGS[34]);
			
			// Only the instance's context is used here; the static fields above feed its methods.
			InstallerService service = new InstallerServiceImpl();
			SessionFactory sessionFactory = (SessionFactory) service.getApplicationContext().getBean(STRINGS[28]);
			session = sessionFactory.openSession();
			
    		// Binding the session to the SessionFactory for this thread lets Spring's Hibernate
    		// support reuse it, so all DAO calls below share this single session.
    		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
			
    		// Scheduling and quota changes run on every invocation, even when the node arguments
    		// are missing and no node is installed.
    		service.populateScheduleIfNecessary();
    		session.flush();
    		
    		service.adjustCompanyQuotas();
    		session.flush();

    		// perform the requested operation based on the arguments provided
    		boolean isEnoughArguments = propertySet(nodeName) && propertySet(nodeURL) && propertySet(nodeType)
    								&& (NodeType.valueOf(nodeType) != null);
    		
    		// NodeType.valueOf never returns null: an unknown type throws, which is caught by the
    		// Throwable handler and leads to the usage text and exit status 1.
    		if(isEnoughArguments)
    		{
    			// determine configuration settings through arguments
    			installPhoneEngine = propertySet(System.getProperty(STRINGS[22]));
    			
    			// Flushing right after the insert writes the node, components and configuration
    			// before the properties file is touched.
    			long id = service.insertDefaultNode();
				session.flush();
				
    			// Stored in the static field so that later calls to markNodeAsDeployed or
    			// uninstallNode target this node.
    			nodeId = id;
    				
    			// STRINGS[31] is appended directly, so it must carry any path separator itself.
    			String path = installPath + STRINGS[31];
    			
    			// A missing file throws a TelviRoException after the node has already been flushed
    			// to the database, and main then exits through the usage path with status 1.
    			if(!new File(path).exists())
    				throw new TelviRoException(path + STRINGS[33]);
    			
    			// node successfully added, update the properties file
				UniversalTripleDES des = new UniversalTripleDES();
				// The properties file is loaded and stored through the same UniversalTripleDES
				// object, so the read and the write use the same initialized instance.
				des.initialize();
				
    			// Only the node id property is changed; all other entries loaded from the file are
    			// written back.
    			Properties props = des.loadProperties(path);
    			props.setProperty(STRINGS[23], String.valueOf(id));
    			des.storeProperties(props, path);
    		}

    		// The session is closed here because System.exit(0) on the next line does not return,
    		// so the finally block never runs on success.
    		session.close();
    		
			System.exit(0);
		}
		catch(TelviRoLicenseViolatedException ale)
		{
			// A license violation prints only its stack trace and skips the usage text; the
			// finally block then closes the session and the method exits with status 2.
			ale.printStackTrace(System.err);
		}
		catch(Throwable t)
		{
			// Any other failure prints its trace and then exits inside printUsageAndExit with
			// status 1, before the finally block can run.
			t.printStackTrace(System.err);
			
			printUsageAndExit();
		}
		finally
		{
			// Reached only on the license-violation path, since every other path calls System.exit
			// before reaching it.
			if(session != null)
				session.close();
		}
		
		// The only way to get here is after a caught license violation.
		System.exit(2);
	}
	
	// == HELPER FUNCTIONS ==============================================================
	private static boolean propertySet(String propertyValue)
	{
		// A value made only of spaces counts as set; only null and "" count as missing.
		if(propertyValue != null && propertyValue.length() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Prints the four usage lines in the order 1, 2, 3, 0 and then exits with status 1.
	 */
	private static void printUsageAndExit()
	{
		System.err.println(STRINGS[1]);
		System.err.println(STRINGS[2]);
		System.err.println(STRINGS[3]);
		System.err.println(STRINGS[0]);
		
		System.exit(1);
	}
	
	/**
	 * Finds the global row, with no host and no node, for this component and key. If it exists it
	 * is updated and returned; otherwise a new global row is returned. Nothing is saved here; the
	 * caller persists the result.
	 */
	private QualifiedConfigurationParameter createOrUpdateGlobalParameter(QualifiedConfigurationParameterMap allConfigurationParameters,
			ConfigurationParameterKey configKey, ComponentType componentType, String value)
	{
		QualifiedConfigurationParameter p;
		
		QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
		key.setComponentType(componentType);
		key.setHost(null);
		key.setNodeId(null);
		key.setParameterKey(configKey);
		
		// The lookup depends on the key's equals and hashCode agreeing with the keys stored in the
		// map.
		if (allConfigurationParameters.containsKey(key)) {
			p = allConfigurationParameters.get(key);
			p.setValue(value);
		} else {
			// A null node id makes the new row global, matching the key shape used in the lookup.
			p = new QualifiedConfigurationParameter(configKey, null, componentType, value);
		}
		
		return p;
	}
	
	/**
	 * Adds one value to a multi-valued parameter whose key has no component, host or node. If the
	 * value is already present, ignoring case, the existing row is returned unchanged. Otherwise a
	 * node-scoped row is built holding the old values plus the new one, for example ["A","B"] plus
	 * "C" gives ["A","B","C"] tied to nodeId.
	 */
	private QualifiedConfigurationParameter addValueToNodeParameter(Long nodeId, QualifiedConfigurationParameterMap allConfigurationParameters,
			ConfigurationParameterKey configKey, String value)
	{
		QualifiedConfigurationParameter newParameter;
				
		// The component type is null here too, so this lookup finds a different row from the one
		// createOrUpdateGlobalParameter would find for the same key.
		QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
		key.setComponentType(null);
		key.setHost(null);
		key.setNodeId(null);
		key.setParameterKey(configKey);
		
		if (allConfigurationParameters.containsKey(key)) {
			
			newParameter = allConfigurationParameters.get(key);
			Iterator<String> it = newParameter.getValues().iterator();
			while (it.hasNext()) {
				// Example: with existing values ["A","B"], adding "b" returns the existing row and
				// nothing new is created.
				if (it.next().equalsIgnoreCase(value)) return newParameter;
			}
			
			// A copy is taken so that the existing row's own value list is left unchanged.
			List<String> values =  new ArrayList<String>(newParameter.getValues());
			values.add(value);
			// The new row is scoped to the node and has no component type, while the old row stays
			// global.
			newParameter = new QualifiedConfigurationParameter(configKey, nodeId, null, value);
			newParameter.setValues(values);
	
		} else {
			
			// With no existing row, the value becomes the first entry of a new global row with no
			// node or component.
			newParameter = new QualifiedConfigurationParameter(configKey, null, null, value);
		}
		
		return newParameter;
	}
	
	/**
	 * Rebuilds the quota set of the single organization: three maximums from the license and two
	 * voice-line minimums fixed at zero. It does nothing when there is more than one organization.
	 */
	public void adjustCompanyQuotas() {
        OrganizationService organizationService = (OrganizationService) getApplicationContext().getBean(STRINGS[19]);

        // Check the number of organizations before populating the list of organizations.
        // Quotas are only adjusted when there is at most one organization.
        int numberOfOrganizations = organizationService.getNumberOfOrganizations();
        if(numberOfOrganizations > 1){
        	return;
        }
        
        LicenseService licenseService = (LicenseService) getApplicationContext().getBean(STRINGS[18]);
        // Reached only when the count is zero or one, and takes the first organization that
        // getAllOrganizations returns.
        Organization org = (Organization) organizationService.getAllOrganizations().first();
        Set<OrgQuota> orgQuotas = org.getOrgQuotas();
        License license;
        OrgQuota orgMaxGroups;
        OrgQuota orgMaxUsers;
        OrgQuota orgMaxGateway;
        OrgQuota orgMinVoiceLinesInbound;
        OrgQuota orgMinVoiceLinesOutbound;
        
        license = licenseService.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_GROUPS);
		// A missing license gives a quota of 0. For example, a license value of 250 for the user
		// count gives a MAX_USERS quota of 250.
		orgMaxGroups = new OrgQuota(org, QuotaType.MAX_GROUPS.toString(), (license == null) ? 0 : license.getValue().intValue());
       	orgQuotas.add(orgMaxGroups);
       	
        license = licenseService.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_USERS);
		orgMaxUsers = new OrgQuota(org, QuotaType.MAX_USERS.toString(), (license == null) ? 0 : license.getValue().intValue());
       	orgQuotas.add(orgMaxUsers);
       	
        license = licenseService.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
		orgMaxGateway = new OrgQuota(org, QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), (license == null) ? 0 : license.getValue().intValue());
       	orgQuotas.add(orgMaxGateway);

       	// The voice-line minimums do not depend on the license and are always set to zero.
       	orgMinVoiceLinesInbound = new OrgQuota(org, QuotaType.MIN_VOICE_LINES_INBOUND.toString(), 0);
       	orgQuotas.add(orgMinVoiceLinesInbound);
       	
       	orgMinVoiceLinesOutbound = new OrgQuota(org, QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), 0);
       	orgQuotas.add(orgMinVoiceLinesOutbound);
       	
         
        // New quotas are added to the organization's existing set, which is then saved with the
        // organization.
        org.setOrgQuotas(orgQuotas);
        organizationService.saveOrUpdateOrganization(org);
	}
	
	/**
	 * Decodes a string stored in masked form in this class.
	 */
	private static String decode(String encoded)
	{
		// Works on a copy of the characters; the input string itself is not changed.
		char[] chars = encoded.toCharArray();
		
		// single-character strings carry an extra mask on their only character
		if(chars.length == 1)
			chars[0] ^= 0x46;
		
		// Each character is XORed with a key that repeats every five positions: 71, 13, 86, 63,
		// 70. Index 0 uses 71, index 6 uses 13, and so on. For a single character the extra 0x46
		// mask combines with 71 into a net XOR of 1.
		for(int i = 0; i < chars.length; i++)
		{
			int mask;
			switch(i % 5)
			{
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 13;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 63;
					break;
				default:
					mask = 70;
					break;
			}
			// XOR is its own inverse, so applying the same keys again gives back the input.
			chars[i] = (char) (chars[i] ^ mask);
		}
		
		// Returns the interned copy, so equal decoded strings are the same pooled instance.
		return new String(chars).intern();
	}
}
